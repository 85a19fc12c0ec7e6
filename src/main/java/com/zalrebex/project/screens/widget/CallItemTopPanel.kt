/*
 * Shows a call bar with a round mute button on the left, a round hang-up button on the right, and
 * a CallInfoCanvasView between them with an icon and "Calling" text. Both buttons act on the
 * current AVSession, and a mute click refreshes its own icon through changeMuteButtonIcon.
 * onMeasure sizes the middle view, and onLayout places all three children from the panel's current
 * width and height. Show and hide fade the panel and slide it vertically, sharing isHiding so that
 * a show started during a hide stops that hide from setting GONE.
 */
package com.zalrebex.project.screens.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.zalrebex.project.core.dp
import com.zalrebex.project.core.ZFramework.UIManagerSW
import com.zalrebex.project.core.ZFramework.ZImageView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.voice.delegates.VoicePanelDelegate

import java.lang.ref.WeakReference

import resources.DrawableRes
import resources.IdRes
import resources.StringRes

class CallItemTopPanel : FrameLayout {
    /**
     * Side length of both square buttons; half of it is their corner radius, so 40dp gives 20dp
     * and a full circle.
     */
    private val IMAGE_HEIGHT = 40.dp
    var muteCallButton: ZImageView? = null
    var callEndButton: ZImageView? = null
    private var duration: Long = 340L
    private var currentTime: Long = 0L
    /**
     * True only while an animated hide is running; showWithAnimation reads and clears it.
     */
    var isHiding = false
        private set
    var msg: ZangiMessage? = null
    var voiceId: String? = ""
    var delegate: WeakReference<VoicePanelDelegate>? = null
    var customCanvasView: CallInfoCanvasView? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        // Children are added in this order, so the canvas view is added last and drawn above the
        // buttons.
        setBackgroundResource(ColorsManger.background_color)
        createMuteCallButton()
        createCallEndButton()
        createCustomView()
    }

    private fun createCallEndButton() {
        callEndButton = ZImageView(context).apply {
            setImage(DrawableRes.ic_call_end_icon)
            layer?.setCornerRadius(IMAGE_HEIGHT.toFloat() / 2)
            layer?.setMasksToBounds(true)
            setBackgroundColor((UIManagerSW.INSTANCE.blackTrasparentColor))
            contentDescription = context?.getString(StringRes.call_end)
            setOnClickListener {
                // Does nothing when there is no current session.
                AVSession.getCurrentAvSession()?.hangUpCall()
            }
        }
        addView(callEndButton)
    }

    private fun createCustomView() {
        customCanvasView = CallInfoCanvasView(context).apply {
            setIcon(ContextCompat.getDrawable(context, DrawableRes.ic_audio_call_info_icon))
            setTimeText("Calling")
        }

        customCanvasView?.setGravity(CallInfoCanvasView.Gravity.CENTER)
        addView(customCanvasView)
    }

    private fun createMuteCallButton() {
        muteCallButton = ZImageView(context).apply {
            id = IdRes.play_music_button
            setImage(DrawableRes.ic_mute_call_btn_icon)
            layer?.setCornerRadius(IMAGE_HEIGHT.toFloat() / 2)
            layer?.setMasksToBounds(true)
            setBackgroundColor((UIManagerSW.INSTANCE.blackTrasparentColor))
            setOnClickListener {
                // The session is fetched again on every access, so after the toggle the icon
                // follows the session's actual isMuted value. With no session, the condition is
                // false, muteCall is skipped and the unmuted icon is shown.
                if (AVSession.getCurrentAvSession()?.isMuted == true) {
                    AVSession.getCurrentAvSession()?.unMuteCall()
                } else {
                    AVSession.getCurrentAvSession()?.muteCall()
                }
                changeMuteButtonIcon(AVSession.getCurrentAvSession()?.isMuted == true)
            }
            contentDescription = context?.getString(StringRes.mute_button)
        }
        addView(muteCallButton)
    }

    private fun getCallEndButtonRect(): CGRect {
        val resCGRect = CGRect()
        // At a density where 1dp is 1px, width 400 and height 60 give left 344, top 10, right 384
        // and bottom 50: 16dp from the right edge and centred vertically.
        resCGRect.setLeft(width - IMAGE_HEIGHT - 16.dp)
        resCGRect.setTop((height - IMAGE_HEIGHT) / 2)
        resCGRect.setRight(resCGRect.getLeft() + IMAGE_HEIGHT)
        resCGRect.setBottom(resCGRect.getTop() + IMAGE_HEIGHT)

        return resCGRect
    }

    private fun getMuteCallButtonRect(): CGRect {
        val resCGRect = CGRect()
        // With the same numbers this spans 12 to 52 horizontally and 10 to 50 vertically.
        resCGRect.setLeft(12.dp)
        resCGRect.setTop((height - IMAGE_HEIGHT) / 2)
        resCGRect.setRight(resCGRect.getLeft() + IMAGE_HEIGHT)
        resCGRect.setBottom(resCGRect.getTop() + IMAGE_HEIGHT)

        return resCGRect
    }

    fun getNameLabelFrame(): CGRect {
        val resCGRect = CGRect()
        // Starts at the mute button's right edge and ends at the hang-up button's left edge, with
        // no gap: 52 to 344 for width 400. It fills the full height.
        val originX = 12.dp + IMAGE_HEIGHT
        resCGRect.setLeft(originX)
        resCGRect.setTop(0)
        resCGRect.setRight((width - IMAGE_HEIGHT) - 16.dp)
        resCGRect.setBottom(height)

        return resCGRect
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        muteCallButton?.setFrame(getMuteCallButtonRect())
        callEndButton?.setFrame(getCallEndButtonRect())
        val nameLblFrame = getNameLabelFrame()
        customCanvasView?.layout(nameLblFrame.getLeft(), nameLblFrame.getTop(), nameLblFrame.getRight(), nameLblFrame.getBottom())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // FrameLayout has already measured every child here. Only the canvas view is then
        // re-measured, and the buttons get their size from setFrame in onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // width minus 80dp minus 28dp matches the frame from getNameLabelFrame, because 28dp is
        // the 12dp and 16dp margins. For width 400 both give 292.
        customCanvasView?.measure(MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT * 2 - 28.dp, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

        // The spec sizes are used whatever the mode, so a wrap_content panel takes all the size
        // the parent offers.
        setMeasuredDimension(width, height)
    }

    /**
     * Returns at once when already VISIBLE and no hide is running. The view becomes VISIBLE only in onAnimationStart,
     * after startCallback runs, and the animation resets alpha to 1 and translationY to 0 after a
     * hide moved it.
     */
    fun showWithAnimation(animated: Boolean = true,
                          animationDuration: Long = duration,
                          startCallback: () -> Unit = { },
                          endCallback: () -> Unit = { }
    ) {
        if (visibility == View.VISIBLE && !isHiding) return
        isHiding = false
        if (animated) {
            animate()
                    .setDuration(animationDuration)
                    .alpha(1f)
                    .translationY(0f)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            super.onAnimationStart(animation)
                            startCallback()
                            visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            endCallback()
                        }
                    })
                    .start()
        } else {
            // isHiding was cleared above, so if cancelling a running hide fires its end listener,
            // that listener does not set GONE.
            animate().cancel()
            alpha = 1f
            translationY = 0f
            visibility = View.VISIBLE
        }
    }

    fun hideWithAnimation(animated: Boolean = true,
                          animationDuration: Long = duration,
                          startCallback: () -> Unit = { },
                          endCallback: () -> Unit = { }
    ) {
        // Only GONE returns early; an INVISIBLE panel still runs the hide.
        if (visibility == View.GONE) return
        if (animated) {
            // Slides up by the panel's own height while fading to transparent.
            val animator = animate()
                    .setDuration(animationDuration)
                    .alpha(0f)
                    .translationY(-height.toFloat())
            // Set before start so that a show called at any time during the animation sees the
            // hide in progress.
            isHiding = true
            animator.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            super.onAnimationStart(animation)
                            startCallback()
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // endCallback runs before visibility changes, so inside it the panel
                            // is still visible.
                            endCallback()
                            // False here when a show cleared the flag after this hide began; the
                            // panel then stays visible.
                            if (isHiding) {
                                visibility = View.GONE
                            }
                            isHiding = false
                        }
                    })
            animator.start()
        } else {
            // alpha and translationY are left as they are; the next show resets them.
            visibility = View.GONE
        }
    }

    fun startBlingAnimation() {
        // Does nothing when there is no canvas view.
        customCanvasView?.startBlinking()
    }

    fun stopBlingAnimation() {
        customCanvasView?.stopBlinking()
    }

    fun changeMuteButtonIcon(mute: Boolean) {
        // Muted shows the red icon on white; unmuted restores the icon and translucent black
        // background the button is created with.
        if (mute) {
            muteCallButton?.setImage(DrawableRes.ic_mute_call_btn_icon_red)
            muteCallButton?.setBackgroundColor(UIManagerSW.INSTANCE.whiteColor)

        } else {
            muteCallButton?.setImage(DrawableRes.ic_mute_call_btn_icon)
            muteCallButton?.setBackgroundColor(UIManagerSW.INSTANCE.blackTrasparentColor)
        }
    }


}
