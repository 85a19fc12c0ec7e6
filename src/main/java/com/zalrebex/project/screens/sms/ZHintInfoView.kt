/*
 * Builds a hint bubble: a rounded background rectangle behind a vertical stack of a title and an
 * info line, with a rotated square pointer anchored at the bottom. The pointer is added as a child
 * first and the text container second, so the text draws over the pointer. On each layout, the
 * background rectangle is recomputed from the view's width and the text container's height, and
 * dispatchDraw paints it before any child. Property setters push changes straight to the child
 * views that already exist.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setPaddings
import resources.ColorRes
import resources.DrawableRes

class ZHintInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): FrameLayout(context, attrs) {

    private var pointerView: View? = null
    private var titleTextView: TextView? = null
    private var infoTextView: TextView? = null
    var textContainer: LinearLayout? = null
    /**
     * Side length of the square pointer, in pixels from getDp; every pointer offset is a fraction
     * of it, and half of it is the text container's bottom margin.
     */
    private val pointerSize = getDp(26)

    /**
     * Applies to both text views, which are created single-line with end ellipsis, matching this
     * default.
     */
    var isSingleLine = true
        set(value) {
            field = value
            titleTextView?.setSingleLine(value)
            infoTextView?.setSingleLine(value)
        }

    /**
     * Starts equal to the gravity set in createPointerView; the setter only rewrites the pointer's
     * existing FrameLayout params.
     */
    var pointerGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        set(value) {
            field = value
            (pointerView?.layoutParams as? LayoutParams)?.gravity = value
        }

    /**
     * Changing the type reapplies the offset from getPointerPositionY to the pointer already in
     * place.
     */
    var pointerType: ZHintPointerType = ZHintPointerType.LARGE
        set(value) {
            field = value
            pointerView?.translationY = getPointerPositionY()
        }

    var bgRadius = getDp(3F)
        set(value) {
            field = value
            requestLayout()
        }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, ColorRes.background_color)
        style = Paint.Style.FILL
    }

    private val bgRectF = RectF()

    var info: String
        get() = infoTextView?.text.toString()
        set(value) {
            infoTextView?.text = value
        }

    var title: String
        get() = titleTextView?.text.toString()
        set(value) {
            titleTextView?.text = value
        }

    init {
        createPointerView()
        createTextContainer()
    }

    // Vertical offset of the pointer for the current pointer type
    private fun getPointerPositionY(): Float {
        // Every offset is negative and lifts the pointer upward: for a 52 px pointer, LARGE gives
        // -13, MIDDLE about -17.3, SMALL -26 and NONE -52.
        return when(pointerType) {
            ZHintPointerType.LARGE -> - pointerSize.toFloat() / 4F
            ZHintPointerType.MIDDLE -> -  pointerSize.toFloat() / 3F
            ZHintPointerType.SMALL -> - pointerSize.toFloat() / 2F
            ZHintPointerType.NONE -> - pointerSize.toFloat()
        }
    }

    /**
     * Clears the text before hiding it, so showInfo alone brings back an empty line until info is
     * set again.
     */
    fun hideInfo() {
        info = ""
        infoTextView?.visibility = GONE
    }

    fun showInfo() {
        infoTextView?.visibility = VISIBLE
    }

    fun hideTitle() {
        titleTextView?.visibility = GONE
    }

    fun showTitle() {
        titleTextView?.visibility = VISIBLE
    }

    private fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.text = ""
        infoTextView?.setTextColor(ContextCompat.getColor(context, ColorRes.app_gray_2))
        infoTextView?.textSize = 13f
        infoTextView?.setSingleLine(true)
        infoTextView?.ellipsize = TextUtils.TruncateAt.END

        val infoTextViewLayoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        infoTextView?.layoutParams = infoTextViewLayoutParams

        textContainer?.addView(infoTextView)
    }

    private fun createPointerView() {
        pointerView = View(context)
        val layoutParams = LayoutParams(pointerSize, pointerSize)
        layoutParams.marginStart = getDp(16)
        layoutParams.marginEnd = getDp(16)
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        pointerView?.setBackgroundResource(DrawableRes.location_info_background)
        pointerView?.layoutParams = layoutParams
        // Rotated 45 degrees about its centre, the square is drawn as a diamond.
        pointerView?.rotation = 45F
        pointerView?.translationY = getPointerPositionY()
        addView(pointerView)
    }

    private fun createTextContainer() {
        textContainer = LinearLayout(context)
        textContainer?.setPaddings(getDp(8))
        textContainer?.orientation = LinearLayout.VERTICAL

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER or Gravity.TOP
        // When the text is at least half the pointer's height, the bottom-aligned pointer then
        // straddles the text's bottom edge before translation, half above it and half below.
        layoutParams.bottomMargin = pointerSize / 2
        textContainer?.layoutParams = layoutParams

        addView(textContainer)

        // Both text views attach through the safe call on textContainer, so the container must be
        // created first; the title is added before the info, which puts it at the top of the
        // stack.
        createTitleTextView()
        createInfoTextView()
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView!!.setTextColor(ContextCompat.getColor(context, ColorRes.color_black_text_color))
        titleTextView?.setSingleLine(true)
        titleTextView?.ellipsize = TextUtils.TruncateAt.END
        titleTextView?.textSize = 15f

        val titleTextViewLayoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        titleTextView?.layoutParams = titleTextViewLayoutParams

        textContainer?.addView(titleTextView)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Painting the background before the children puts it under both the pointer and the text.
        canvas.drawRoundRect(bgRectF, bgRadius, bgRadius, bgPaint)
        super.dispatchDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        textContainer?.apply {
            // Inside apply, measuredHeight is the text container's, so the rectangle spans the
            // full view width but stops above the margin left for the pointer; it runs after
            // super.onLayout, so the measurements are current.
            bgRectF.set(0F, 0F, this@ZHintInfoView.measuredWidth.toFloat(), measuredHeight.toFloat())
        }
    }
}
