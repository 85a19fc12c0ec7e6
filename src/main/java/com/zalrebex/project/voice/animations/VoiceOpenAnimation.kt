/*
 * Lays out the open state of a voice-recording UI, working on views reached through a weakly held
 * delegate. It first resets visibility, alpha, the container frame, the trash toggle and the
 * slider label. It then sizes and centers the microphone image and moves the lock, one-time,
 * time-label and slider views to their open frames. startVoiceRecordAnimation runs these two steps
 * through AnimationManager, or applies them at once when VoiceAnimations.canAnimateViews is false.
 * The open frames are read from the views' current frames, and a missing view falls back to an
 * empty CGRect or a zero width.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.dp
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.VoiceButtonOptions
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import res.DrawableRes
import java.lang.ref.WeakReference

class VoiceOpenAnimation {
    /**
     * Every access goes through get(), so once the referent is cleared every frame, alpha and
     * visibility write below does nothing.
     */
    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    private fun animateFirstPart() {
        setMicraphoneImageViewFrame()
    }

    private fun animateSecondPart() {
        delegate?.get()?.lockView?.frame = getLockViewOpenFrame()
        delegate?.get()?.oneTimeView?.frame = getOneTimeViewOpenFrame()
        delegate?.get()?.timeLabel?.frame = getTimeLabelOpenFrame()
        delegate?.get()?.slideView?.frame = getSliderOpenFrame()
    }

    /**
     * Takes the full height of mainView and leaves the toggleTrashView width free on one side. For
     * example, with mainView 400 wide and the trash view 60 wide, right-hand layout gives x=60 and
     * width 340, while left-hand or Arabic gives x=0 and width 340.
     */
    private fun getContainerViewFrame(): CGRect {
        var frame = CGRect()
        frame.origin.y = 0f
        frame.size.height = delegate?.get()?.mainView?.frame?.height ?: 0f
        if (VoiceButtonOptions.isLeftHandOrArabic()) {
            frame.origin.x = 0f
            frame.size.width = (delegate?.get()?.mainView?.frame?.width
                ?: 0f) - (delegate?.get()?.toggleTrashView?.frame?.width ?: 0f)
        } else {
            frame.origin.x = delegate?.get()?.toggleTrashView?.frame?.width ?: 0f
            frame.size.width = (delegate?.get()?.mainView?.frame?.width
                ?: 0f) - frame.origin.x
        }
        return frame
    }

    private fun getLockViewOpenFrame(): CGRect {
        // Copies the frame so only y changes before it is assigned back in animateSecondPart.
        var frame = delegate?.get()?.lockView?.frame?.copy() ?: CGRect()
        // Moves the lock view above its parent's top edge, for example y = -40 -
        // LOCK_IMAGE_BOTTOM_MARGINE for a 40-high lock view.
        frame.origin.y =
            -(delegate?.get()?.lockView?.frame?.height ?: 0f) - VoiceButtonConstant.LOCK_IMAGE_BOTTOM_MARGINE
        return frame
    }

    private fun getOneTimeViewOpenFrame(): CGRect {
        // Recomputes the lock's open frame, so the one-time view ends 60dp above the lock's open
        // position, not above its current one.
        var frame = getLockViewOpenFrame().copy()
        frame.origin.y -= 60f.dp
        return frame
    }

    private fun getSliderOpenFrame(): CGRect {
        val view = delegate?.get()?.mainView ?: return CGRect()
        val slideView = delegate?.get()?.slideView ?: return CGRect()
        val frame = delegate?.get()?.slideView?.frame!!.copy()
        // Centers the slider horizontally in mainView. For example, (400 - 200) / 2 gives x=100.
        frame.origin.x = (view.frame.size.width - slideView.frame.size.width) / 2
        return frame
    }

    private fun getTimeLabelOpenFrame(): CGRect {
        var frame = delegate?.get()?.timeLabel?.frame ?: CGRect()
        // Starts x after the trash view's width, then lets OrientationManager adjust the frame
        // against mainView's frame for left-hand layout.
        frame.origin.x = delegate?.get()?.toggleTrashView?.frame?.width ?: 0f
        frame = OrientationManager.getOrientedFrameLeftHand(
            frame,
            delegate?.get()?.mainView?.frame ?: CGRect()
        )
        return frame
    }

    private fun prepareForStartAnimation() {
        (delegate?.get()?.lockView)?.isHidden = false
        (delegate?.get()?.oneTimeView)?.isHidden = false
        (delegate?.get()?.microphoneImageView)?.image = UIImage(DrawableRes.keyboard_mic_active)
        (delegate?.get()?.microphoneImageView)?.isHidden = false
        (delegate?.get()?.slideView)?.isHidden = false
        (delegate?.get()?.timeLabel)?.isHidden = false
        (delegate?.get()?.containerView)?.alpha = 1.0f
        (delegate?.get()?.lockView)?.alpha = 1.0f
        (delegate?.get()?.oneTimeView)?.alpha = 1.0f
        (delegate?.get()?.slideView)?.alpha = 1.0f
        (delegate?.get()?.microphoneImageView)?.alpha = 1.0f
        (delegate?.get()?.timeLabel)?.alpha = 1.0f
        (delegate?.get()?.containerView)?.frame = getContainerViewFrame()
        (delegate?.get()?.toggleTrashView)?.setAnimationProgress(0.1f)
        (delegate?.get()?.sliderLabel)?.setStep(0)
        (delegate?.get()?.sliderLabel)?.addColorAttributesToText()
    }

    private fun setMicraphoneImageViewFrame() {
        val playerView = delegate?.get()?.microphoneImageView?.superview as? ZView
        // Only the size is forced to 90dp square. The origin is then replaced by centering on the
        // lock view's center x and the container's center y.
        var frame = delegate?.get()?.microphoneImageView?.frame ?: CGRect()
        frame.size.width = 90f.dp
        frame.size.height = 90f.dp
        delegate?.get()?.microphoneImageView?.frame =
            OrientationManager.getOrientedFrame(frame, playerView?.frame ?: CGRect())
        // A corner radius of half the 90dp height draws the image as a circle.
        delegate?.get()?.microphoneImageView?.layer?.setCornerRadius(frame.size.height / 2)
        val tx = delegate?.get()?.lockView?.center?.x ?: 0f
        val ty = delegate?.get()?.containerView?.center?.y ?: 0f
        frame.origin.x = tx - frame.width / 2
        frame.origin.y = ty - frame.height / 2
        delegate?.get()?.microphoneImageView?.center = CGPoint(tx, ty)
    }

    /**
     * Applies the same end state as the animated path straight away. The slider and the trash
     * toggle jump to their final state instead of playing.
     */
    private fun startVoiceRecordWOAnimation() {
        prepareForStartAnimation()
        animateFirstPart()
        animateSecondPart()
        (delegate?.get()?.sliderLabel)?.playWithoutAnimation()
        (delegate?.get()?.microphoneImageView)?.stop()
        (delegate?.get()?.toggleTrashView)?.setProgressWithFrame(7)
        VoiceAnimations.startToggleAnimation()
    }

    fun startVoiceRecordAnimation(completition: () -> Unit) {
        if (!VoiceAnimations.canAnimateViews) {
            // On this path the completion runs synchronously, before this method returns.
            startVoiceRecordWOAnimation()
            completition()
            return
        }

        prepareForStartAnimation()

        AnimationManager.animate(0.3f, 0.0f, 0.6f, 6.0f, {
            animateFirstPart()
        })
        AnimationManager.animate(0.3f, 0.0f, 0.8f, 2.0f, {
            animateSecondPart()
        }) {
            // If recording has gone back to none by the time the animation ends, the slider play,
            // the toggle animation and the caller's completion are all skipped.
            if (VoiceManager.state == VoiceManagerState.none) {
                return@animate
            }
            (delegate?.get()?.sliderLabel)?.play()
            VoiceAnimations.startToggleAnimation()
            completition()
        }
        (delegate?.get()?.toggleTrashView)?.addLotie("voice_trash")
        (delegate?.get()?.toggleTrashView)?.setProgressWithFrame(7)
        (delegate?.get()?.microphoneImageView)?.play()
    }
}
