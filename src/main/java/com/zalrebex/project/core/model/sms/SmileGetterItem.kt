/*
 * parseEmojisResult turns each emoji in a message into an img tag whose src is the emoji's hex
 * code points. When Html parses that markup it hands each src to getDrawable, which decodes it
 * back to the characters and draws them as text.
 */
package com.zalrebex.project.core.model.sms

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import com.zalrebex.project.core.emojies.Emoji

/**
 * The pictures of a message text turned to HTML by parseEmojisResult: each emoji there is an
 * image whose source is its code points in hex, drawn here at 20sp (large: 32sp).
 */
class SmileGetterItem(private val resources: Resources, large: Boolean) : Html.ImageGetter {
    /**
     * Converted from sp to pixels, so emoji size follows the user's font scale.
     */
    private val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, if (large) 32f else 20f, resources.displayMetrics)

    override fun getDrawable(source: String?): Drawable {
        // Reverses the src encoding: "1f600-fe0f" splits into two hex numbers, each turned back
        // into its UTF-16 chars. Empty parts are dropped, so a null src gives empty text.
        val text = source.orEmpty().split('-').filter { it.isNotEmpty() }
            .joinToString("") { String(Character.toChars(it.toInt(16))) }
        // The image span takes its size from these bounds, so they must be set before the drawable
        // is returned.
        return EmojiDrawable(text, size).apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
    }

    private class EmojiDrawable(private val text: String, size: Float) : Drawable() {
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size }

        /**
         * The extra pixel makes up for the fraction that toInt truncates.
         */
        override fun getIntrinsicWidth(): Int = paint.measureText(text).toInt() + 1

        override fun getIntrinsicHeight(): Int = paint.fontMetricsInt.let { it.descent - it.ascent }

        override fun draw(canvas: Canvas) {
            // Ascent is negative, so this baseline puts the glyph's top at bounds.top.
            canvas.drawText(text, bounds.left.toFloat(), bounds.top - paint.fontMetrics.ascent, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    companion object {
        /**
         * Writes text as HTML into out, each emoji as an image (see getDrawable); whether it had
         * any emoji.
         */
        @JvmStatic
        fun parseEmojisResult(text: String?, out: StringBuilder): Boolean {
            val source = text.orEmpty()
            var last = 0
            val ranges = Emoji.emojiRanges(source)
            for (range in ranges) {
                out.append(html(source.substring(last, range.first)))
                // range.last is used as an exclusive end. Code points are in lowercase hex joined
                // by '-', the form getDrawable splits.
                val codes = source.substring(range.first, range.last).codePoints().toArray().joinToString("-") { Integer.toHexString(it) }
                out.append("<img src=\"").append(codes).append("\">")
                last = range.last
            }
            // The text after the last emoji, or all of the text when there is none.
            out.append(html(source.substring(last)))
            return ranges.isNotEmpty()
        }

        /**
         * Escaping keeps <, > and & from being read as markup. Newlines become <br> because HTML
         * would otherwise collapse them.
         */
        private fun html(text: String): String = TextUtils.htmlEncode(text).replace("\n", "<br>")
    }
}
