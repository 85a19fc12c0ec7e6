/*
 * Puts the voice-recording UI into its locked state, either instantly or through one animation, by
 * reading and writing views exposed through a weakly held delegate. The frame helpers compute
 * target rectangles from the current view geometry. The lock frame reads the microphone's frame,
 * so the microphone must be placed first, and the one-time frame builds on the lock frame. A flag
 * ignores repeated starts until the animation's completion runs.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import res.DrawableRes
import java.lang.ref.WeakReference

class VoiceStartLockStateAnimation {
	/**
	 * Held weakly; once it clears, every view write is skipped and the helpers fall back to 0f or
	 * an empty CGRect.
	 */
	var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null
	/**
	 * Set only on the animated path and cleared in its completion (or by the instant path).
	 */
	private var isStartAnimation: Boolean = false

	private fun setMicraphoneImageViewFrame() {
		 val x = delegate?.get()?.lockView?.center?.x ?: 0f
		 val y = delegate?.get()?.containerView?.center?.y ?: 0f
		 delegate?.get()?.microphoneImageView?.center = CGPoint(x, y)
	}

	private fun getLockViewFrame(): CGRect {
		 val frame: CGRect = delegate?.get()?.lockView?.frame?.copy() ?: CGRect()
		var origin = frame.origin
		val y = delegate?.get()?.microphoneImageView?.frame?.origin?.y ?: 0f
		val height = delegate?.get()?.lockView?.frame?.height ?: 0f
		// Sets the lock frame's origin y so its bottom sits 20dp above the microphone's top: mic y
		// 500 and lock height 80 give y = 420 - getDp(20).
		origin.y = (y - height) - getDp(20f)
		return frame
	}

	private fun getCancelRecordButtonFrame(): CGRect {
		 val result = CGRect()
		var origin = result.origin
		origin.y = getDp(-2f)
		origin = result.origin
		val width = delegate?.get()?.mainView?.frame?.width ?: 0f
				// Centers the button across mainView: width 360 with CANCEL_WIDTH 100 gives x =
				// 130.
				origin.x = (width - VoiceButtonConstant.CANCEL_WIDTH) / 2
				result.size.width = VoiceButtonConstant.CANCEL_WIDTH
		val height = delegate?.get()?.containerView?.frame?.height ?: 0f
				result.size.height = height
		return result
	}

	private fun getOneTimeViewFrame(): CGRect {
		 val result = getLockViewFrame().copy()
		var origin = result.origin
		// Places the one-time view 60dp above the computed lock frame.
		origin.y = origin.y - getDp(60f)
		return result
	}

	private fun getMainViewBounds(): CGRect {
		 return delegate?.get()?.mainView?.bounds ?: CGRect()
	}

	private fun getSliderFrame(): CGRect {
		 val mainView = delegate?.get()?.mainView
		if (mainView != null) {
			 val slideView = delegate?.get()?.slideView
					 ?: return CGRect()
					val mainView1 = delegate!!.get()!!.mainView!!
  			val slideView1 = delegate!!.get()!!.slideView!!
      val frame = slideView1.frame!!.copy()
			// Moving origin x to mainView's width puts the slider just past its right edge.
			frame.origin.x = mainView1.frame!!.size.width
				return frame
		}
		return CGRect()
	}

	private fun startLockWOAnimation() {
		delegate?.get()?.cancelRecordButton?.hidden = false
		delegate?.get()?.slideView?.hidden = true
		delegate?.get()?.lockView?.animationProgress = 1f
		// Runs before getLockViewFrame, which reads the microphone's y.
		setMicraphoneImageViewFrame()
		delegate?.get()?.lockView?.frame = getLockViewFrame()
		delegate?.get()?.oneTimeView?.frame = getOneTimeViewFrame()
		delegate?.get()?.cancelRecordButton?.frame = getCancelRecordButtonFrame()
		isStartAnimation = false
	}

	fun startLockAnimation() {
		 if(isStartAnimation) return
		if (!VoiceAnimations.canAnimateViews) {
			 startLockWOAnimation()
			return
		}
		isStartAnimation = true
		delegate?.get()?.microphoneImageView?.image = UIImage(DrawableRes.voice_slack)
		delegate?.get()?.cancelRecordButton?.hidden = false
		delegate?.get()?.slideView?.alpha = 0f
		delegate?.get()?.cancelRecordButton?.frame = getCancelRecordButtonFrame()
 		val cancelRecordButton = delegate?.get()?.cancelRecordButton
  cancelRecordButton?.setTitleFrame()
  		// The view animations run alongside the frame animation, and their callbacks pin progress
  		// at 1.
  		delegate?.get()?.lockView?.play {
   			delegate?.get()?.lockView?.animationProgress = 1f
		}
		delegate?.get()?.oneTimeView?.play() {
  	delegate?.get()?.oneTimeView?.setAnimationProgress(1f)
		}
		AnimationManager.animate(
				0.3f,
				0f,
				0.6f,
				4f,
				{ ->
					this.setMicraphoneImageViewFrame()
					delegate?.get()?.slideView?.frame = this.getSliderFrame()
					delegate?.get()?.cancelRecordButton?.alpha = 1f
					delegate?.get()?.lockView?.frame = this.getLockViewFrame()
					delegate?.get()?.oneTimeView?.frame = this.getOneTimeViewFrame()
					delegate?.get()?.sliderLabel?.stop()
				},
				{ isCompleted ->
					val state = VoiceManager.state
					if (state == VoiceManagerState.none) {
						delegate?.get()?.cancelRecordButton?.alpha = 0f
					}
					isStartAnimation = false
					delegate?.get()?.slideView?.hidden = true
				}
		)
	}
}
