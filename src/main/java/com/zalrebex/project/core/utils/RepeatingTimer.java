/*
 * Calls an optional handler repeatedly at a fixed interval on a java.util.Timer thread: resume
 * starts the schedule, suspend cancels it, and stop also drops the handler. A cancelled Timer
 * cannot schedule again, so both suspend and stop discard it and resume creates a new one. The
 * state field turns a second resume or suspend into a no-op.
 */
package com.zalrebex.project.core.utils;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RepeatingTimer {
    private Function0<Unit> eventHandler;
    private long timeInterval;
    private State state = State.suspended;
    private Timer timer = new Timer();

    public RepeatingTimer(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public final Function0<Unit> getEventHandler() {
        return this.eventHandler;
    }

    public final void resume() {
        if (this.state == State.resumed) {
            return;
        }
        if (this.timer == null) {
            this.timer = new Timer();
        }
        this.state = State.resumed;
        Timer timer = this.timer;
        if (timer != null) {
            // Fires at once, then every timeInterval ms, which must be positive or schedule
            // throws; the handler is reread on each tick, so setEventHandler applies without
            // rescheduling.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Function0<Unit> eventHandler = RepeatingTimer.this.getEventHandler();
                    if (eventHandler != null) {
                        eventHandler.invoke();
                    }
                }
            }, 0L, this.timeInterval);
        }
    }

    public final void setEventHandler(Function0<Unit> eventHandler) {
        this.eventHandler = eventHandler;
    }

    public final void stop() {
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        this.timer = null;
        this.state = State.suspended;
        this.eventHandler = null;
    }

    public final void suspend() {
        if (this.state == State.suspended) {
            return;
        }
        this.state = State.suspended;
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        this.timer = null;
    }
}
