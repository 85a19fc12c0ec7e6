/*
 * Completion handler for the close animation: it hides and resets the views and then runs the
 * optional completion, but only when the voice manager state is none.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager

internal class StopVoiceRecordAnimationFinish(
    private val animation: VoiceCloseAnimation,
    private val completition: (() -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(finished: Boolean) {
        // The finished flag is ignored; any state other than none skips both the view reset and
        // the completion.
        if (VoiceManager.state != VoiceManagerState.none) {
            return
        }
        animation.animationFinish()

        completition?.invoke()
    }
}
