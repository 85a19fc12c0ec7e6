package com.zalrebex.project.voice.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.ZFramework.ZImageView
import com.zalrebex.project.core.ZFramework.ZLabel
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import res.DrawableRes
import res.StringRes

/**
 * The recorder's animated views over the chat's record bar (the bar's own buttons take the taps):
 * the trash toggle, the slider, the lock with the one-time toggle above it, the microphone and the
 * locked recorder's cancel button, in the frames the voice animations start from.
 */
class VoiceRecordView(context: Context) : ZView(context), VoiceRecordViewUIDelegate {
    override val mainView: ZView get() = this
    override val containerView = ZView(context)
    override val toggleTrashView = VoiceToggleTrashView(context)
    override val timeLabel = ZView(context)
    override val slideView = ZView(context)
    override val sliderLabel = VoiceSliderLabel(context)
    override val lockView = VoiceLockView(context)
    override val oneTimeView = VoiceOneTimeView(context)
    override val microphoneImageView = VoiceMicrophoneView(context)
    override val cancelRecordButton = ZButton(context)
    override val audioPlayer: VoiceRecordViewUIDelegate.RecordPlayer? = null

    init {
        clipChildren = false
        for (view in listOf(containerView, toggleTrashView, timeLabel, slideView, lockView, oneTimeView, microphoneImageView, cancelRecordButton)) {
            addView(view)
        }
        slideView.addView(sliderLabel)
        cancelRecordButton.setTitle(context.getString(StringRes.voice_record_cancel))
    }

    /** Lays the views out, hidden, for a bar of the given width, where the open animation starts. */
    fun placeViews(width: Int) {
        val w = width.toFloat()
        val h = getDp(52f)
        val side = getDp(44f)
        frame = CGRect(0f, 0f, w, h)
        toggleTrashView.frame = CGRect(0f, 0f, side, h)
        containerView.frame = CGRect(side, 0f, w - side, h)
        timeLabel.frame = CGRect(side, 0f, 0f, h)
        slideView.frame = CGRect(w, 0f, getDp(160f), h)
        sliderLabel.frame = CGRect(0f, 0f, getDp(160f), h)
        lockView.frame = CGRect(w - side, 0f, getDp(36f), getDp(48f))
        oneTimeView.frame = CGRect(w - side, 0f, getDp(36f), getDp(36f))
        microphoneImageView.frame = CGRect(w - side, getDp(10f), getDp(32f), getDp(32f))
        for (view in listOf(lockView, oneTimeView, microphoneImageView, slideView, timeLabel, cancelRecordButton)) {
            view.hidden = true
        }
    }
}

/** The lock over the microphone: its shackle closes as the progress goes from 0 to 1. */
class VoiceLockView(context: Context) : ZView(context) {
    private val shackle = ZView(context)

    var animationProgress = 0f
        set(value) {
            field = value
            shackle.translationY = -(1 - value) * getDp(10f)
        }

    init {
        clipChildren = false
        layer.backgroundColor = Color.LTGRAY
        layer.cornerRadius = getDp(8f)
        shackle.layer.backgroundColor = Color.DKGRAY
        addView(shackle, LayoutParams(getDp(12), getDp(12), android.view.Gravity.CENTER))
    }

    /** Closes the lock, then runs the completion. */
    fun play(completion: () -> Unit) {
        val animator = ValueAnimator.ofFloat(animationProgress, 1f)
        animator.duration = 300
        animator.addUpdateListener { animationProgress = it.animatedValue as Float }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = completion()
        })
        animator.start()
    }
}

/** The recorder's round microphone, which pulses while it plays. */
class VoiceMicrophoneView(context: Context) : ZImageView(context) {
    private var pulse: ValueAnimator? = null

    init {
        layer.backgroundColor = Color.rgb(229, 57, 53)
        image = UIImage(DrawableRes.keyboard_mic_active)
    }

    fun play() {
        stop()
        pulse = ValueAnimator.ofFloat(1f, 1.15f).apply {
            duration = 600
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { scaleX = it.animatedValue as Float; scaleY = scaleX }
            start()
        }
    }

    fun stop() {
        pulse?.cancel()
        pulse = null
        scaleX = 1f
        scaleY = 1f
    }
}

/** "Slide to cancel", with a light that runs along it while it plays (the step is its first lit letter). */
class VoiceSliderLabel(context: Context) : ZLabel(context) {
    private val label = context.getString(StringRes.voice_record_slide_to_cancel)
    private var step = 0
    private val shimmer = object : Runnable {
        override fun run() {
            setStep(step + 1)
            addColorAttributesToText()
            postDelayed(this, 60)
        }
    }

    fun setStep(step: Int) {
        this.step = step % (label.length + 3)
    }

    fun addColorAttributesToText() {
        val text = SpannableString(label)
        text.setSpan(ForegroundColorSpan(Color.GRAY), 0, label.length, 0)
        val from = minOf(step, label.length)
        text.setSpan(ForegroundColorSpan(Color.BLACK), from, minOf(step + 3, label.length), 0)
        setText(text)
    }

    fun play() {
        stop()
        shimmer.run()
    }

    fun playWithoutAnimation() {
        stop()
        setText(label)
    }

    fun stop() {
        removeCallbacks(shimmer)
    }
}

/** The trash that the recorder's microphone turns into: a Lottie animation (assets/<name>.json). */
class VoiceToggleTrashView(context: Context) : ZView(context) {
    private val lottie = LottieAnimationView(context)

    init {
        addView(lottie, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addLotie(name: String) {
        lottie.setAnimation("$name.json")
    }

    fun setAnimationProgress(progress: Float) {
        lottie.progress = progress
    }

    fun setProgressWithFrame(frame: Int) {
        lottie.frame = frame
    }

    fun play() {
        lottie.playAnimation()
    }
}
