/*
 * Holds the state of one touch gesture in mutable fields with plain getters and setters and no
 * logic; the caller updates it on each event. A new instance starts with touchDowned true,
 * longPressed false and all coordinates 0. getDefaultLongPressTimeout reads the system long-press
 * delay on each call.
 */
package com.zalrebex.project.items.conversationAdapterItems;

import android.view.ViewConfiguration;

/** A bubble's touch under way: where it went down, how far it moved, and whether a long press is pending. */
public class LongPressBean {
    private float x;
    private float y;
    private float dx;
    private float dy;
    private boolean longPressed;
    /**
     * Starts true, unlike longPressed, so a new instance counts as touched down until this is set
     * otherwise.
     */
    private boolean touchDowned = true;

    public float get_x() {
        return x;
    }

    public void set_x(float x) {
        this.x = x;
    }

    public float get_y() {
        return y;
    }

    public void set_y(float y) {
        this.y = y;
    }

    public float getDx() {
        return dx;
    }

    public void setDx(float dx) {
        this.dx = dx;
    }

    public float getDy() {
        return dy;
    }

    public void setDy(float dy) {
        this.dy = dy;
    }

    public boolean isLongPressed() {
        return longPressed;
    }

    public void setLongPressed(boolean longPressed) {
        this.longPressed = longPressed;
    }

    public boolean isTouchDowned() {
        return touchDowned;
    }

    public void setTouchDowned(boolean touchDowned) {
        this.touchDowned = touchDowned;
    }

    public long getDefaultLongPressTimeout() {
        return ViewConfiguration.getLongPressTimeout();
    }
}
