/*
 * A minimal View that draws one line of text with a lazily built TextPaint and sizes itself from
 * the text's measured bounds. Setting text triggers a redraw only when the value changes. The
 * color and size are read once, when paint is first used.
 */
package com.zalrebex.project

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import res.ColorRes

class EasyTextView(context: Context) : View(context) {
    var text: String? = null
        set(value) {
            // Skipping equal values avoids needless redraws.
            if (field == value) return
            field = value
            invalidate()
        }

    var textColorRes: Int = ColorRes.color_black

    /**
     * Assigned values go through getDp, but the initial 17 is stored as given because an
     * initializer bypasses the setter.
     */
    var textSize: Int = 17
        set(value) {
            field = getDp(value)
        }

    /**
     * Built on first access from the current textColorRes and textSize, so later changes to those
     * properties do not reach this paint.
     */
    val paint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            density = resources.displayMetrics.density
            color = ContextCompat.getColor(context, textColorRes)
            textSize = this@EasyTextView.textSize.toFloat()
            drawableState = this@EasyTextView.drawableState
            isFakeBoldText = false
            textSkewX = 0.0f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        text ?: return
        // Draws at x 0 with the baseline getDp(15f) below the top.
        canvas.drawText(text!!, 0F, getDp(15f), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bounds = Rect()
        // Null text is measured as an empty string, which gives empty bounds.
        paint.getTextBounds(text ?: "", 0, (text?.length ?: 0), bounds)
        // Adds fixed padding of 25 to the height and 10 to the width, so bounds 120 wide and 40
        // high give 130 by 65.
        val height = bounds.height() + 25
        val width = bounds.width() + 10
        super.onMeasure(width, height)
        setMeasuredDimension(width, height)
    }
}
