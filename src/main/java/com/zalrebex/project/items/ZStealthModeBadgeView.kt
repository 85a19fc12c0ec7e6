/*
 * Draws a circular badge: a filled circle in the background color, with the stealth-mode icon
 * bitmap centered on top, both painted over any children. Two independent 500 ms fades exist. The
 * bitmap fades animate only bitmapPaint's alpha and invalidate on every frame. The whole-view
 * fades use the view's own alpha through animate(). Both kinds switch visibility between VISIBLE
 * and GONE.
 */
package com.zalrebex.project.items

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.toBitmap

@SuppressLint("ViewConstructor")
class ZStealthModeBadgeView(context: Context, private var bitmapWidth: Int = 0, private var bitmapHeight: Int = 0)
    : FrameLayout(context) {

    companion object {
        /**
         * Shared diameters obtained from getDp applied to 16 and 21; nothing in this class reads
         * them.
         */
        val STEALTH_MODE_BADGE_SIZE = 16.getDp()
        val STEALTH_MODE_BADGE_SIZE_LARGE = 21.getDp()
    }

    private val DURATION: Long = 500
    private var bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Rasterized once at construction, at the constructor's width and height.
     */
    private var bitmap = ContextCompat.getDrawable(context, R.drawable.ic_stealth_mode_badge_white)?.toBitmap(bitmapWidth, bitmapHeight)

    private fun bitmapAlphaAnimation(currentValue: Float) {
        // Maps the 0..1 fraction onto paint alpha 0..255, e.g. 0.5 gives 127.
        bitmapPaint.alpha = (255 * currentValue).toInt()
    }

    private fun startBitmapAnimation(from: Float, to: Float) {
        val animator = ValueAnimator.ofFloat(from, to)
        animator.duration = DURATION
        animator.addUpdateListener { animation ->
            val currentValue = animation.animatedValue as Float

            bitmapAlphaAnimation(currentValue)

            // Visible throughout a fade-in; hidden once a fade-out reaches zero
            if (to > from)
                visibility = VISIBLE
            else if (currentValue == 0F)
                // A 1→0 animator reports exactly 0F on its final frame, so GONE is applied on that
                // last update.
                visibility = GONE

            invalidate()
        }
        animator.start()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the circle and the bitmap cover them.
        super.dispatchDraw(canvas)
        val cx = (width.toFloat()) / 2
        val cy = (height.toFloat()) / 2

        // The radius is half the width, so the circle spans the full width around the center.
        canvas.drawCircle(cx, cy, (width.toFloat()) / 2, circlePaint)
        // Offsets by half the bitmap size to center it, e.g. view width 48 and bitmap width 20
        // give left 14.
        canvas.drawBitmap(bitmap!!, cx - (bitmapWidth.toFloat()) / 2, cy - (bitmapHeight.toFloat()) / 2, bitmapPaint)
    }

    fun hideBitmapWidthAnimation() {
        bitmapPaint.alpha = 1
        requestLayout()
        startBitmapAnimation(1F, 0F)
    }

    fun hideWidthAnimation() {
        animate()
                .setDuration(DURATION)
                .alpha(0F)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // GONE after the fade frees the layout space; the view's alpha stays at 0.
                        visibility = GONE
                    }

                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                    }
                })
                .start()
    }

    fun showBitmapWidthAnimate() {
        bitmapPaint.alpha = 0
        requestLayout()
        startBitmapAnimation(0F, 1F)
    }

    fun showWidthAnimate() {
        // Starts from fully transparent, so the fade always runs 0→1, even after
        // hideWidthAnimation left the alpha at 0.
        alpha = 0F
        animate()
                .setDuration(DURATION)
                .alpha(1F)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                    }

                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        visibility = VISIBLE
                    }
                })
                .start()
    }

    fun setBgColor(@ColorInt color: Int) {
        // Only the paint changes; the new color shows on the next draw.
        circlePaint.color = color
    }

    fun getBgColor(): Int {
        return circlePaint.color
    }

}
