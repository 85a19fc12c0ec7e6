/*
 * Shows and hides the top panel container above the screen content with combined fade and height
 * animations, and chooses whether the call panel or the voice panel fills it. Views are fetched
 * from the current MainActivity on each access, so every call quietly does nothing when no
 * activity is available. show() cancels any running collapse and expands only a GONE container.
 * hide() collapses only a VISIBLE one. Two flags and the stored collapse animator carry the state
 * between calls.
 */
package com.zalrebex.project.voice.managers

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout

import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.VoiceItemTopPanel
import com.zalrebex.project.screens.widget.CallItemTopPanel

object TopPanelManager {
    /**
     * Full height the container expands to; the collapse does not use it and starts from the
     * measured height instead.
     */
    val TOP_PANEL_HEIGHT = 60.getDp()


    /**
     * These getters resolve through MainActivity.getInstance() each time, so any of them may be
     * null.
     */
    private val callItemTopPanel: CallItemTopPanel?
        get() {
            return MainActivity.getInstance()?.get()?.callItemTopPanel
        }

    val voiceItemTopPanel: VoiceItemTopPanel?
        get() {
            return MainActivity.getInstance()?.get()?.voiceItemTopPanel
        }

    val topPanelContainer: FrameLayout?
        get() {
            return MainActivity.getInstance()?.get()?.topPanelContainer
        }

    /**
     * Each flag is true only while its animation runs, so repeated calls during it return early
     * instead of stacking animators.
     */
    private var isAnimatingFadeOut = false
    private var isAnimatingFadeIn = false
    /**
     * Lets show() cancel a running collapse; it is cleared only in onAnimationEnd.
     */
    var fadeOutAnimator: AnimatorSet? = null
        private set

    fun isShowVoicePanelContainer(): Boolean {
        return topPanelContainer?.visibility == View.VISIBLE
    }

    fun show(isVoice: Boolean = false) {

        // The child panels are switched even when the container is already visible, so a
        // voice/call change takes effect without a new animation.
        showCallOrVoicePanelIfNeeded(isVoice, true)
        val container = topPanelContainer ?: run {
            return
        }

        // A running collapse is cancelled first, which leaves the container GONE.
        if (isAnimatingFadeOut) fadeOutAnimator?.cancel()
        // A VISIBLE or INVISIBLE container is left as it is, with no animation.
        if (container.visibility == View.GONE) {
            fadeInAndExpandVoicePanel(topPanelContainer, isVoice)
        }
    }

    fun hide(isVoice: Boolean = false) {
        val container = topPanelContainer ?: return
        if (container.visibility == View.VISIBLE) {
            fadeOutAndCollapseVoicePanel(topPanelContainer, isVoice)
        }
    }

    /**
     * The voice panel is visible exactly when isVoice equals isShow; otherwise the call panel
     * appears via showWithAnimation(false). For example, isVoice true and isShow false hands the
     * slot back to the call panel. hideAll overrides both and hides both panels.
     */
    private fun showCallOrVoicePanelIfNeeded(
        isVoice: Boolean,
        isShow: Boolean,
        hideAll: Boolean = false
    ) {
        if (hideAll) {
            voiceItemTopPanel?.visibility = View.GONE
            callItemTopPanel?.visibility = View.GONE
            return
        }
        if (isVoice) {
            if (isShow) {
                voiceItemTopPanel?.visibility = View.VISIBLE
                callItemTopPanel?.visibility = View.GONE
            } else {
                voiceItemTopPanel?.visibility = View.GONE
                callItemTopPanel?.showWithAnimation(false)
            }
            return
        }

        if (isShow) {
            voiceItemTopPanel?.visibility = View.GONE
            callItemTopPanel?.showWithAnimation(false)
        } else {
            voiceItemTopPanel?.visibility = View.VISIBLE
            callItemTopPanel?.visibility = View.GONE
        }
    }

    fun fadeInAndExpandVoicePanel(view: View?, isVoice: Boolean) {
        if (view == null || isAnimatingFadeIn) return
        Log.i("TopPanelManager", "fadeInAndExpandVoicePanel")
        isAnimatingFadeIn = true

        val animationTime = 200L

        val initialHeight = 0
        val targetHeight = TOP_PANEL_HEIGHT
        // The container starts at zero height and zero alpha so it grows from nothing instead of
        // flashing at full size.
        view.visibility = View.VISIBLE
        showCallOrVoicePanelIfNeeded(isVoice, true)
        view.alpha = 0f
        view.layoutParams = view.layoutParams.apply { height = initialHeight }
        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        val expand = ValueAnimator.ofInt(initialHeight, targetHeight).apply {
            // Every frame writes the animated height back through layoutParams, which makes the
            // parent lay out again and push the content below.
            addUpdateListener { animator ->
                val height = animator.animatedValue as Int
                view.layoutParams = view.layoutParams.apply { this.height = height }
            }
        }

        val animatorSet = AnimatorSet().apply {
            playTogether(fadeIn, expand)
            duration = animationTime
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    isAnimatingFadeIn = false
                }

                // Clearing the flag on cancel too keeps later show() calls from being blocked
                // forever.
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    isAnimatingFadeIn = false
                }

                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
        }
        animatorSet.start()

    }

    fun fadeOutAndCollapseVoicePanel(voiceItemTopPanel: View?, isVoice: Boolean) {
        if (voiceItemTopPanel == null
            || voiceItemTopPanel.visibility == View.GONE
            || isAnimatingFadeOut
        ) return
        Log.i("TopPanelManager", "fadeOutAndCollapseVoicePanel")
        isAnimatingFadeOut = true

        val animationTime = 250L
        // Collapsing from the current laid-out height means a collapse started mid-expand shrinks
        // from wherever the expand reached.
        val initialHeight = voiceItemTopPanel.height
        val targetHeight = 0

        val fadeOut = ObjectAnimator.ofFloat(voiceItemTopPanel, "alpha", 1f, 0f)
        val collapse = ValueAnimator.ofInt(initialHeight, targetHeight).apply {
            addUpdateListener { animator ->
                val height = animator.animatedValue as Int
                voiceItemTopPanel.layoutParams = voiceItemTopPanel.layoutParams.apply { this.height = height }
            }
        }

        val animatorSet = AnimatorSet().apply {
            playTogether(fadeOut, collapse)
            duration = animationTime
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                // Ending in GONE matters, because show() expands only a GONE container. The height
                // is left at 0, and the next expand resets it.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    showCallOrVoicePanelIfNeeded(isVoice, false)
                    voiceItemTopPanel.visibility = View.GONE
                    isAnimatingFadeOut = false
                    fadeOutAnimator = null
                }

                // Visibility and fadeOutAnimator are left alone here, because Android calls
                // onAnimationEnd after onAnimationCancel and that callback handles them.
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    showCallOrVoicePanelIfNeeded(isVoice, false)
                    isAnimatingFadeOut = false
                }

                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
        }
        // The animator is stored before start so show() can reach it while isAnimatingFadeOut is
        // true.
        fadeOutAnimator = animatorSet
        animatorSet.start()
    }
}
