/*
 * Wraps the close animation's configure step as a no-argument function to use as an animation
 * block.
 */
package com.zalrebex.project.voice.animations

internal class StopVoiceRecordAnimationConfigure(private val animation: VoiceCloseAnimation) :
    () -> Unit {
    override fun invoke() {
        animation.configureAnimation()
    }
}
