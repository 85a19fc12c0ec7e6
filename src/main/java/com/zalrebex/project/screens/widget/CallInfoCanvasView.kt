/*
 * Draws one row for a call status display: an optional icon, then a name and a time, both as 40px
 * green text. Each setter stores its value and invalidates, so onDraw lays the row out again,
 * placed horizontally by the chosen Gravity. While blinking, a repeating animator feeds blinkAlpha
 * into the icon and both texts.
 */
package com.zalrebex.project.screens.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import res.ColorRes

class CallInfoCanvasView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * This view's own enum, separate from android.view.Gravity, which onDraw uses to pick the
     * row's horizontal start.
     */
    enum class Gravity {
        START, CENTER, END
    }

    /**
     * Icon width and height in pixels, also counted as the icon's share of the total row width.
     */
    private val iconSize = 50
    private var nameText: String = "Name"
    private var timeText: String = "Calling"

    private var iconDrawable: Drawable? = null

    private var gravity: Gravity = Gravity.START

    private val namePaint: Paint
    private val timePaint: Paint
    private val iconRect = Rect()
    /**
     * Opacity factor shared by the icon and both texts: 1 when idle, between 0.5 and 1 while
     * blinking.
     */
    private var blinkAlpha: Float = 1f

    init {

        namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color =
                ContextCompat.getColor(context, ColorRes.call_info_top_panel_green_color)
            textSize = 40f
        }
        timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color =
                ContextCompat.getColor(context, ColorRes.call_info_top_panel_green_color)
            textSize = 40f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val nameTextWidth = namePaint.measureText(nameText)
        val timeTextWidth = timePaint.measureText(timeText)
        val spaceBetweenNameAndTime = 16f

        // Example: a name 120 wide and a time 80 wide give 50 + 16 + 120 + 16 + 80 = 282.
        val totalWidth = iconSize + 16 + nameTextWidth + spaceBetweenNameAndTime + timeTextWidth
        val textHeight = namePaint.textSize

        // START and END allow for the matching padding, while CENTER uses the full width; width
        // 400 with a 282 row starts CENTER at 59.
        val startX = when (gravity) {
            Gravity.START -> paddingLeft.toFloat()
            Gravity.CENTER -> (width - totalWidth) / 2
            Gravity.END -> width - totalWidth - paddingRight.toFloat()
        }
        // This centres a box as tall as the text size (40), not the 50px icon; with height 100 the
        // icon spans 30 to 80.
        val startY = (height - textHeight) / 2

        // Icon
        iconRect.set(
            startX.toInt(),
            startY.toInt(),
            startX.toInt() + iconSize,
            startY.toInt() + iconSize
        )
        iconDrawable?.apply {
            // Maps the 0.5 to 1 factor to a drawable alpha of 127 to 255.
            alpha = (blinkAlpha * 255).toInt()
            bounds = iconRect
            draw(canvas)
        }

        // Name text
        val nameTextY = iconRect.centerY() + namePaint.textSize / 3
        namePaint.alpha = (blinkAlpha * 255).toInt()
        // The baseline sits a third of the text size below the icon centre: 55 + 13.3 puts it near
        // 68.
        canvas.drawText(nameText, iconRect.right + 16f, nameTextY.toFloat(), namePaint)

        // Time text right after name text
        val timeTextX = iconRect.right + 16f + nameTextWidth + spaceBetweenNameAndTime
        timePaint.alpha = (blinkAlpha * 255).toInt()
        // The time shares the name's baseline.
        canvas.drawText(timeText, timeTextX, nameTextY.toFloat(), timePaint)
    }

    fun setNameText(text: String) {
        nameText = text
        invalidate()
    }

    fun setTimeText(text: String) {
        timeText = text
        invalidate()
    }

    fun setIcon(iconDrawable: Drawable?) {
        this.iconDrawable = iconDrawable
        invalidate()
    }

    fun setInfo(iconDrawable: Drawable?, name: String, time: String) {
        this.iconDrawable = iconDrawable
        this.nameText = name
        this.timeText = time
        invalidate()
    }

    fun setGravity(gravity: Gravity) {
        this.gravity = gravity
        invalidate()
    }

    // Animate alpha 0.5 -> 1.0 -> 0.5 ... like a blink
    private val blinkAnimator = ValueAnimator.ofFloat(0.5f, 1f).apply {
        // With REVERSE, one full dim-and-brighten cycle takes 1800 ms.
        duration = 900L
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = LinearInterpolator()
        addUpdateListener {
            blinkAlpha = it.animatedValue as Float
            invalidate()
        }
    }
    private var isBlinking = false

    fun startBlinking() {
        // The flag keeps repeated calls from restarting the animation.
        if (!isBlinking) {
            blinkAnimator.start()
            isBlinking = true
        }
    }

    fun stopBlinking() {
        if (isBlinking) {
            blinkAnimator.cancel()
            // blinkAlpha keeps the last animated value after cancel, so it is reset to opaque
            // here.
            blinkAlpha = 1f
            invalidate()
            isBlinking = false
        }
    }

}
