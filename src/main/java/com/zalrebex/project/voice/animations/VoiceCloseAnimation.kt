/*
 * Closes the voice recording UI by fading its views and moving them to end frames, reaching every
 * view through a weakly held delegate. configureAnimation zeroes alpha, places the microphone
 * image at once, and sets the other end frames inside an AnimationManager block when
 * VoiceAnimations.canAnimateViews is true, or directly otherwise. animationFinish then hides the
 * views and stops the microphone image and slider label. stopVoiceRecordAnimation either hands
 * both steps to AnimationManager through the two wrapper objects or runs them back to back.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import java.lang.ref.WeakReference

class VoiceCloseAnimation {

    /**
     * A null or cleared reference makes each step a no-op, and the frame getters fall back to an
     * empty CGRect.
     */
    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    /**
     * Keeps the lock view's x and size, and sets y to the microphone's y minus the lock height
     * plus getDp(20f). With mic y 500, height 100 and getDp returning 20, y is 420.
     */
    private fun getLockViewFrame(): CGRect {
        val frame = delegate?.get()?.lockView?.frame?.copy() ?: CGRect()
        frame.origin.y = (delegate?.get()?.microphoneImageView?.frame?.origin?.y ?: 0f) -
                (delegate?.get()?.lockView?.frame?.height ?: 0f) + getDp(20f)
        return frame
    }

    /**
     * The lock frame raised by getDp(60f); the 420 example with getDp returning 60 gives 360.
     */
    private fun getOneTimeViewFrame(): CGRect {
        val frame = getLockViewFrame().copy()
        frame.origin.y -= getDp(60f)
        return frame
    }

    /**
     * Sets the slider's x to the main view's width; a missing main or slide view yields an empty
     * frame.
     */
    private fun getSliderFrame(): CGRect {
        val mainView = delegate?.get()?.mainView ?: return CGRect()
        val slideView = delegate?.get()?.slideView ?: return CGRect()
        val frame = slideView.frame.copy()
        frame.origin.x = mainView.frame.size.width
        return frame
    }

    /**
     * Collapses the label to zero size at the trash view's centre, 5 lower. A trash view at (10,
     * 20) sized 40 by 30 gives (30, 40), which is then oriented within the main view's frame.
     */
    private fun getTimeLabelFrame(): CGRect {
        val trashView = delegate?.get()?.toggleTrashView?.frame ?: CGRect()
        val timeLabelFrame = delegate?.get()?.timeLabel?.frame ?: CGRect()
        timeLabelFrame.origin.x = trashView.minX + (trashView.size.width / 2)
        timeLabelFrame.origin.y = trashView.minY + (trashView.height / 2) + 5
        timeLabelFrame.size.width = 0f
        timeLabelFrame.size.height = 0f
        val mainView = delegate?.get()?.mainView?.frame ?: CGRect()
        return OrientationManager.getOrientedFrame(timeLabelFrame, mainView)
    }

    /**
     * Makes the image 32 dp square, centred on the lock view's x and the container's y minus 2. A
     * centre of (100, 300) with 32 dp as 32 gives origin (84, 282).
     */
    private fun setMicraphoneImageViewFrame() {
        val imageViewSuperView = delegate?.get()?.microphoneImageView?.superview as? ZView
        val microphoneImageViewFrame = delegate?.get()?.microphoneImageView?.frame ?: CGRect()
        microphoneImageViewFrame.size.width = getDp(32f)
        microphoneImageViewFrame.size.height = getDp(32f)

        val x = (delegate?.get()?.lockView?.center?.x ?: 0f)
        val y = (delegate?.get()?.containerView?.center?.y ?: 0f) - 2

        microphoneImageViewFrame.origin.x = x - microphoneImageViewFrame.width / 2f
        microphoneImageViewFrame.origin.y = y - microphoneImageViewFrame.height / 2f

        delegate?.get()?.microphoneImageView?.let {
            val frame = OrientationManager.getOrientedFrame(microphoneImageViewFrame, imageViewSuperView?.frame ?: CGRect())
            it.frame = frame
        }
    }

    internal fun configureAnimation() {
        setMicraphoneImageViewFrame()

        // Runs after the resize, so half the height rounds the square into a circle.
        delegate?.get()?.microphoneImageView?.layer?.let {
            it.cornerRadius = (delegate?.get()?.microphoneImageView?.frame?.height ?: 0f) / 2
        }
        delegate?.get()?.oneTimeView?.alpha = 0.0f
        delegate?.get()?.lockView?.alpha = 0.0f
        delegate?.get()?.microphoneImageView?.alpha = 0.0f
        delegate?.get()?.timeLabel?.alpha = 0.0f
        delegate?.get()?.slideView?.alpha = 0.0f
        delegate?.get()?.containerView?.alpha = 0.0f

        // Without animation the frames are assigned at once, and the return skips
        // AnimationManager.
        if (!VoiceAnimations.canAnimateViews) {
            delegate?.get()?.oneTimeView?.frame = getOneTimeViewFrame()
            delegate?.get()?.lockView?.frame = getLockViewFrame()
            delegate?.get()?.slideView?.frame = getSliderFrame()
            delegate?.get()?.timeLabel?.frame = getTimeLabelFrame()
            return
        }

        val callback: () -> Unit = {
            delegate?.get()?.oneTimeView?.frame = getOneTimeViewFrame()
            delegate?.get()?.lockView?.frame = getLockViewFrame()
            delegate?.get()?.slideView?.frame = getSliderFrame()
            delegate?.get()?.timeLabel?.frame = getTimeLabelFrame()
        }

        AnimationManager.animate(0.3f, 0.0f, 0.6f, 4f, callback)
    }


    /**
     * The microphone image and container keep alpha 0; the slide, one-time, lock and time label
     * views get alpha 1 back while hidden.
     */
    internal fun animationFinish() {
        delegate?.get()?.oneTimeView?.hidden = true
        delegate?.get()?.lockView?.hidden = true
        delegate?.get()?.timeLabel?.hidden = true
        delegate?.get()?.microphoneImageView?.hidden = true
        delegate?.get()?.slideView?.hidden = true
        delegate?.get()?.cancelRecordButton?.hidden = true

        delegate?.get()?.microphoneImageView?.stop()
        delegate?.get()?.sliderLabel?.stop()


        delegate?.get()?.slideView?.alpha = 1f
        delegate?.get()?.oneTimeView?.alpha = 1f
        delegate?.get()?.lockView?.alpha = 1f
        delegate?.get()?.timeLabel?.alpha = 1f
    }

    /**
     * Only called when animations are off, so configureAnimation assigns frames directly. The
     * completion runs without the VoiceManager state check of the animated path.
     */
    private fun stopVoiceRecordWOAnimations(completition: (() -> Unit)? = null) {
        delegate?.get()?.audioPlayer?.closeWOAnimation()
        configureAnimation()
        animationFinish()
        completition?.invoke()

    }

    /**
     * With animations on, the views fade and move out and the completion runs once they have
     * (when no new recording has started meanwhile); else all at once.
     */
    fun stopVoiceRecordAnimation(completition: (() -> Unit)? = null) {
        if (!VoiceAnimations.canAnimateViews) {
            stopVoiceRecordWOAnimations(completition)
            return
        }
        delegate?.get()?.cancelRecordButton?.hidden = true
        AnimationManager.animate(0.3f, 0.0f, 0.6f, 4f, StopVoiceRecordAnimationConfigure(this),
            StopVoiceRecordAnimationFinish(this, completition))
        // The player is closed right after the animation starts, without waiting for it to end.
        delegate?.get()?.audioPlayer?.close()
    }

}
