/*
 * Each typing event goes into a RepeatTimer as one entry. The view stays visible while any entry
 * is live and hides once the last one expires or a stop event arrives. The delegate is told each
 * time the animation starts or stops.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.RecordingObject
import com.zalrebex.project.core.utils.RepeatTimer
import com.zalrebex.project.core.utils.RepeatTimerDelegate
import com.zalrebex.project.core.utils.RepeatTimerObject
import java.lang.ref.WeakReference

/**
 * Lottie view shown while someone in the chat is typing, as RecordingAnimation and SendingAnimation
 * show recording and sending; each typing event expires after TYPING_PAUSE_SCHEDULER seconds.
 */
class TypingAnimation(context: Context) : LottieAnimationView(context), RepeatTimerDelegate {

    interface TypingAnimationDelegate {
        fun startAnimatingTyping()
        fun stopAnimatingTyping()
    }

    /**
     * Held weakly so this view does not keep its delegate alive.
     */
    var delegate: WeakReference<TypingAnimationDelegate>? = null
    val TYPING_PAUSE_SCHEDULER = 5L
    private val timer = RepeatTimer(this).also { it.responseTimeOutTime = TYPING_PAUSE_SCHEDULER }

    /** The name of the first one typing. */
    fun getTypingUsers(): String =
        (timer.repeatObjects.firstOrNull() as RecordingObject?)?.let { ContactNumber.getNumberName(it.from, it.email) } ?: ""

    override fun onFinish(obj: RepeatTimerObject) {
        // With two people typing, the first one expiring leaves the view up; it hides only when no
        // entry remains.
        if (timer.size == 0) typingEvent(false, null)
    }

    fun typingEvent(isTyping: Boolean, typingEvent: RecordingObject?) {
        // A typing event without its object is handled as a stop.
        if (isTyping && typingEvent != null) {
            timer.addObject(typingEvent)
            visibility = View.VISIBLE
            playAnimation()
            delegate?.get()?.startAnimatingTyping()
        } else {
            // This clears every entry, so a stop hides the view even if others were still typing.
            timer.resset()
            visibility = View.GONE
            cancelAnimation()
            delegate?.get()?.stopAnimatingTyping()
        }
    }
}
