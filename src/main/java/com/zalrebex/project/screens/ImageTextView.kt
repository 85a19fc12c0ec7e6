/*
 * Draws a tappable icon-with-label item onto a host's canvas without being a View itself. The host
 * must call onMeasure first, which builds the text layout and measures textWidth. It then calls
 * onLayout, which stores the frame and centres the text under the icon, and then onDraw. While
 * isAnimation is set, each onDraw call steps alpha by 15 to fade the drawables out or in.
 * onTouchEvent reports a press inside the frame to the weakly held delegate, passing tag.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.R
import java.lang.ref.WeakReference
import java.text.Bidi

class ImageTextView(context: Context, text: CharSequence, drawable: Drawable?, backgroundDrawable: Drawable?, tag: ButtonsType, delegate: ImageTextViewDelegate) {
    private var textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Read once at construction; later direction changes are not picked up.
     */
    private var isRTL: Boolean = OrientationManager.isRtl()
    var text: CharSequence = ""
    var tag: ButtonsType = ButtonsType.CAMERA
    private var textLeftMargin: Int = 0
    private var drawableLeftMargin: Int = 0
    /**
     * Vertical gap in pixels between the drawable's bottom edge and the first line of text.
     */
    var textTop = getDp(10)
    /**
     * Width of the background square in pixels; its height comes from the frame.
     */
    private var drawablesSize = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
    var drawablePadding: Int = 0
    /**
     * Limits how far the text may extend left of the icon when the text is wider than it; becomes
     * 0 if resources are unavailable.
     */
    private var textMaxPadding: Int = context.resources?.getDimension(R.dimen.bottom_sheet_gallery_view_margin)?.toInt() ?: 0
    var isAnimation: Boolean = false
    var isSwitchSelectedOrUnselectedMode: Boolean = false
    var isCancelButton: Boolean = false

    var typeface: Typeface
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
        }

    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(value) {
            textPaint.isFakeBoldText = value
        }

    var textColor: Int
        get() = textPaint.color
        set(color) {
            textPaint.color = color
        }

    var drawable: Drawable? = null
    var backgroundDrawable: Drawable? = null
    var layout: Layout? = null
    var width: Int = 0
    var height: Int = 0
    var textWidth: Int = 0
    var frame: Rect = Rect()
    /**
     * Starts at 0, so the drawables draw fully transparent until alpha is set or faded in.
     */
    var alpha: Int = 0
    /**
     * A weak reference keeps this item from holding its delegate alive; if the delegate has been
     * collected, taps are still consumed but reported nowhere.
     */
    var delegate: WeakReference<ImageTextViewDelegate>? = null

    /**
     * For right-to-left text, the requested alignment is replaced with ALIGN_OPPOSITE. On any
     * exception, layout becomes null and textWidth 0, so no text is drawn.
     */
    private fun createLayout(width: Int, align: Layout.Alignment) {
        try {
            // Base level 0 means the text runs left to right
            if (Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0) {
                layout = StaticLayout(text, 0, text.length, textPaint, width, align, 1.0f, 0.0f, false)
            } else {
                layout = StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
            }
        } catch (e: Exception) {
            layout = null
            textWidth = 0
        }
    }

    val textSize: Int
        get() = textPaint.textSize.toInt()

    /**
     * Takes dp and stores pixels. It does not rebuild layout, so a new size only shows after the
     * next onMeasure.
     */
    fun setTextSize(sizeDp: Int) {
        val size = getDp(sizeDp).toFloat()
        if (size == textPaint.textSize) {
            return
        }
        textPaint.textSize = size
    }

    fun onDraw(canvas: Canvas) {
        val x = frame.left + drawableLeftMargin

        if (isAnimation) {
            if (!isSwitchSelectedOrUnselectedMode) {
                backgroundDrawable?.alpha = alpha
                drawable?.alpha = alpha
                // The current alpha is applied first and then stepped, so each change shows on the
                // next draw. Starting at 255, the drawables reach 0 after 17 draws; the host must
                // keep redrawing for the fade to advance.
                if (alpha > 0) {
                    alpha -= 15
                }
            } else {
                backgroundDrawable?.alpha = alpha
                drawable?.alpha = alpha
                // Fade-in mirrors this: from 0, alpha reaches 255 after 17 draws.
                if (alpha < 255) {
                    alpha += 15
                }
            }

        } else {
            backgroundDrawable?.alpha = alpha
            drawable?.alpha = alpha
        }

        backgroundDrawable?.setBounds(x, frame.top, x + drawablesSize, frame.bottom)
        backgroundDrawable?.draw(canvas)

        // The icon is inset by drawablePadding on every side inside its background square.
        drawable?.setBounds(x + drawablePadding, frame.top + drawablePadding, x + drawablesSize - drawablePadding, frame.bottom - drawablePadding)
        drawable?.draw(canvas)

        // The save/restore pair keeps the text translation from affecting whatever the host draws
        // next.
        canvas.save()
        // Text is drawn only in this mode, starting textTop below the drawable's bottom edge, or
        // textTop below 0 when there is no drawable.
        if (isSwitchSelectedOrUnselectedMode) {
            if (isRTL && !isCancelButton) {
                canvas.translate((frame.left + textLeftMargin).toFloat(), (drawable?.bounds?.bottom?.toFloat() ?: 0).toFloat() + textTop)
            } else {
                canvas.translate((frame.left + textLeftMargin).toFloat(), (drawable?.bounds?.bottom?.toFloat() ?: 0).toFloat() + textTop)
            }
            layout?.draw(canvas)
        }
        canvas.restore()
    }

    fun onLayout(left: Int, top: Int, right: Int, bottom: Int) {
        frame.left = left
        frame.right = right
        frame.top = top
        frame.bottom = bottom
        // Centres the text under the icon. With drawablesSize 60 and textWidth 40 the margin is
        // 10; with textWidth 100 it is -20, which is clamped to -12 if textMaxPadding is 12.
        textLeftMargin = (drawablesSize - textWidth) / 2
        if (textLeftMargin < -textMaxPadding) {
            textLeftMargin = -textMaxPadding
        }
    }

    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        var maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        // The first pass uses the full width so that wrapping and line widths come from the
        // available space.
        createLayout(maxWidth, Layout.Alignment.ALIGN_NORMAL)
        textWidth = 0

        val height = layout?.lineCount ?: 0

        // Widest line decides the text width
        for (a in 1..height) {
            textWidth = maxOf(textWidth, layout!!.getLineWidth(layout!!.lineCount - a).toInt())
        }

        // Wrapped text is laid out again at its widest line's width and centred, so the lines
        // centre on one another. A single line keeps the first layout.
        if ((layout?.lineCount ?: 0) > 1) {
            createLayout(textWidth, Layout.Alignment.ALIGN_CENTER)
        }

        // Size comes from the measure specs, not from the text.
        this.width = maxWidth
        this.height = maxHeight
    }

    fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only ACTION_DOWN is handled, and the bounds checks are strict, so a press exactly on the
        // frame edge is not a tap.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            val x = event.x
            val y = event.y
            if (y > frame.top && y < frame.bottom && x > frame.left && x < frame.right) {
                delegate?.get()?.onImageTextViewTap(tag)
                return true
            }
        }
        return false
    }

    enum class ButtonsType {
        CAMERA,
        GALLERY,
        LOCATION,
        FILE,
        CONTACT,
        CANCEL,
        PREVIEW,
        ORIGINAL_FILE,
        SEND,
    }

    init {
        this.drawable = drawable
        this.backgroundDrawable = backgroundDrawable
        this.tag = ButtonsType.CAMERA
        this.text = text
        // 11 dp, converted to pixels by setTextSize.
        setTextSize(11)
        textColor = ContextCompat.getColor(context, R.color.color_black)
        this.delegate = WeakReference(delegate)
        this.tag = tag
    }
}
