package com.zalrebex.project.core.ZFramework

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import com.zalrebex.project.core.gifs.CGRect
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Spring animations of ZViews, as UIKit runs them: the frames, alphas and background colours that
 * the animations block sets on ZViews move from their old values to the new ones over the
 * duration, after the delay. The completion gets true when the animation ran to its end.
 */
object AnimationManager {

    private class Change(val view: ZView, val target: AnimationTarget, val from: Any, val to: Any) {
        fun apply(fraction: Float) {
            when (target) {
                AnimationTarget.frame -> view.applyFrame(lerp(from as CGRect, to as CGRect, fraction))
                AnimationTarget.alpha -> view.applyAlpha(lerp(from as Float, to as Float, fraction).coerceIn(0f, 1f))
                AnimationTarget.backgroundColor -> view.layer.backgroundColor =
                    ArgbEvaluator().evaluate(fraction.coerceIn(0f, 1f), from, to) as Int
                AnimationTarget.none -> Unit
            }
        }
    }

    /** The changes the running animations block has set, or null outside a block. */
    private var recording: MutableList<Change>? = null

    /** The latest change of each view and target: an older animation stops moving that value. */
    private val latest = WeakHashMap<ZView, MutableMap<AnimationTarget, Change>>()

    fun animate(
        duration: Float,
        delay: Float,
        damping: Float,
        velocity: Float,
        animations: () -> Unit,
        completion: ((Boolean) -> Unit)? = null
    ) {
        val outer = recording
        val changes = ArrayList<Change>()
        recording = changes
        try {
            animations()
        } finally {
            recording = outer
        }
        for (change in changes) {
            latest.getOrPut(change.view) { HashMap() }[change.target] = change
        }
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = (duration * 1000).toLong()
        animator.startDelay = (delay * 1000).toLong()
        animator.interpolator = SpringInterpolator(damping, velocity * duration)
        animator.addUpdateListener { step(changes, it.animatedFraction) }
        animator.addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                step(changes, 1f)
                for (change in changes) {
                    val targets = latest[change.view]
                    if (targets?.get(change.target) === change) {
                        targets.remove(change.target)
                    }
                }
                completion?.invoke(!cancelled)
            }
        })
        animator.start()
    }

    /**
     * Called by ZView when one of its values changes: inside an animations block the change is kept
     * for the animation and true is returned; outside it the view applies the change itself.
     */
    fun record(view: ZView, target: AnimationTarget, from: Any, to: Any): Boolean {
        val changes = recording ?: return false
        changes.add(Change(view, target, from, to))
        return true
    }

    private fun step(changes: List<Change>, fraction: Float) {
        for (change in changes) {
            if (latest[change.view]?.get(change.target) === change) {
                change.apply(fraction)
            }
        }
    }

    private fun lerp(from: Float, to: Float, fraction: Float) = from + (to - from) * fraction

    private fun lerp(from: CGRect, to: CGRect, fraction: Float) = CGRect(
        lerp(from.minX, to.minX, fraction),
        lerp(from.minY, to.minY, fraction),
        lerp(from.width, to.width, fraction),
        lerp(from.height, to.height, fraction)
    )

    /**
     * A damped spring from 0 to 1: damping 1 comes to rest without overshoot, lower values swing
     * past the end first. The velocity is the start speed in whole distances per duration; the
     * swing has died down by the end of the duration.
     */
    private class SpringInterpolator(damping: Float, private val velocity: Float) : TimeInterpolator {
        private val zeta = damping.coerceIn(0.05f, 1f).toDouble()
        private val omega = 6.9 / zeta

        override fun getInterpolation(input: Float): Float {
            if (input >= 1f) return 1f
            val t = input.toDouble()
            val decay = exp(-zeta * omega * t)
            val value = if (zeta >= 1.0) {
                1 - decay * (1 + (omega - velocity) * t)
            } else {
                val damped = omega * sqrt(1 - zeta * zeta)
                1 - decay * (cos(damped * t) + (zeta * omega - velocity) / damped * sin(damped * t))
            }
            return value.toFloat()
        }
    }
}
