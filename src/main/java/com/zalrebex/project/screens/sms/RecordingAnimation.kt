/*
 * Shows a looping Lottie animation while recording events are live. Each START event adds a
 * RecordingObject to a RepeatTimer, shows the view and tells the delegate. The timer calls
 * onFinish as objects expire, and the view hides only once the timer holds none. A STOP event
 * clears the timer and hides the view at once.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.RecordingObject
import com.zalrebex.project.core.utils.RepeatTimer
import com.zalrebex.project.core.utils.RepeatTimerDelegate
import com.zalrebex.project.core.utils.RepeatTimerObject
import java.lang.ref.WeakReference

class RecordingAnimation : LottieAnimationView, RepeatTimerDelegate {

    interface RecordingAnimationDelegate {
        fun startAnimatingRecording()
        fun stopAnimatingRecording()
        fun recordingCountChanged()
    }

    constructor(context: Context) : super(context) {
        delegate = null
        timer.responseTimeOutTime = TYPING_PAUSE_SCHEDULER
    }

    /**
     * Held weakly, so each call goes through get() and is skipped once the delegate is collected.
     */
    var delegate: WeakReference<RecordingAnimationDelegate>?
    val TAG: String = RecordingAnimation::class.java.canonicalName ?: "RecordingAnimation"


    /**
     * The constructor gives this value to the timer as its responseTimeOutTime.
     */
    val TYPING_PAUSE_SCHEDULER = 6L
    private val timer: RepeatTimer = RepeatTimer(this)

    enum class RecordingState {
        START, STOP
    }

    /**
     * START is set in start() and STOP in stop(), so it follows the view's visibility.
     */
    var state = RecordingState.STOP

    // Only the first recording user is resolved to a name.
    fun getRecordingUsers(): String {
        var strUsers: String = ""
        val iterator = timer.repeatObjects.iterator()
        // Reads only the first timer object; with no objects, or no name found, the result is "".
        if (iterator.hasNext()) {
            val typingEvent = iterator.next() as RecordingObject
            if (strUsers == "") {
                strUsers = ContactNumber.getNumberName(typingEvent.from, typingEvent.email) ?: ""
            } else {
                ContactNumber.getNumberName(typingEvent.from, typingEvent.email)
            }
        }
        return strUsers
    }


    override fun onFinish(obj: RepeatTimerObject) {
        // Runs on the main handler because it changes the view. stop() runs first, so the view is
        // already hidden when the delegate hears the count reached zero.
        MainApplication.mainHandler.post {
            stop()
            if (timer.size == 0) {
                delegate?.get()?.stopAnimatingRecording()
            } else {
                delegate?.get()?.recordingCountChanged()
            }
        }
    }

    fun recordingEvent(isRecording: RecordingState, recordingEvent: RecordingObject?) {
        // A START with a null event takes the else branch and resets the timer.
        if (isRecording == RecordingState.START && recordingEvent != null) {
            timer.addObject(recordingEvent)
            start()
            delegate?.get()?.startAnimatingRecording()
        } else {
            timer.resset()
            stop()
        }
    }

    fun start() {
        // While visible, further START events only add to the timer and do not restart the
        // animation.
        if (this.visibility != View.VISIBLE) {
            state = RecordingState.START
            this.visibility = View.VISIBLE
            this.playAnimation()
            loop(true)
        }
    }

    fun stop() {
        // Does nothing while objects remain. For example, with two recorders, when the first one
        // expires the view keeps playing.
        if (timer.size == 0) {
            state = RecordingState.STOP
            this.visibility = View.GONE
            this.cancelAnimation()
            loop(false)
        }
    }
}
