package com.zalrebex.project.core.emojies

import android.graphics.Canvas
import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ReplacementSpan

/** Emoji in message texts: found by their code points and drawn at their own size. */
object Emoji {

    /** A code point that is an emoji picture. */
    fun isEmoji(codePoint: Int): Boolean =
        codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF || codePoint in 0x2300..0x23FF || codePoint in 0x2B00..0x2BFF

    /** A code point that belongs to the emoji before it: a skin tone, variation selector, joiner or tag. */
    private fun isModifier(codePoint: Int): Boolean =
        codePoint == 0xFE0F || codePoint == 0x200D || codePoint in 0x1F3FB..0x1F3FF || codePoint in 0xE0020..0xE007F

    /** The ranges of text's emoji sequences (last = the end, exclusive). */
    fun emojiRanges(text: CharSequence): List<IntRange> {
        val ranges = ArrayList<IntRange>()
        var i = 0
        while (i < text.length) {
            val codePoint = Character.codePointAt(text, i)
            val next = i + Character.charCount(codePoint)
            val joins = ranges.isNotEmpty() && ranges.last().last == i
            if (isModifier(codePoint) && joins || isEmoji(codePoint) && joins && text[i - 1].code == 0x200D) {
                ranges[ranges.size - 1] = ranges.last().first..next
            } else if (isEmoji(codePoint)) {
                ranges.add(i..next)
            }
            i = next
        }
        return ranges
    }

    /**
     * text with each emoji drawn as an EmojiSpan of size; count[0] becomes the number of emoji
     * when the text is only emoji (and spaces), else 0.
     */
    fun replaceEmoji(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, createNew: Boolean, size: Int, count: IntArray?, limit: Boolean): CharSequence {
        val spannable = SpannableString(text ?: "")
        val ranges = emojiRanges(spannable)
        for (range in ranges) {
            spannable.setSpan(EmojiSpan(fontMetrics, size), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (count != null) {
            var rest = spannable.toString()
            for (range in ranges.reversed()) rest = rest.removeRange(range.first, range.last)
            count[0] = if (ranges.isNotEmpty() && rest.isBlank()) ranges.size else 0
        }
        return spannable
    }

    /** Draws its emoji with the line's paint at its own size. */
    class EmojiSpan(private var fontMetrics: Paint.FontMetricsInt?, private var size: Int) : ReplacementSpan() {

        fun replaceFontMetrics(metrics: Paint.FontMetricsInt?, size: Int) {
            fontMetrics = metrics
            this.size = size
        }

        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            if (fm != null && fontMetrics != null) {
                fm.ascent = fontMetrics!!.ascent
                fm.descent = fontMetrics!!.descent
                fm.top = fontMetrics!!.top
                fm.bottom = fontMetrics!!.bottom
            }
            return withSize(paint) { it.measureText(text, start, end).toInt() }
        }

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            withSize(paint) { canvas.drawText(text, start, end, x, y.toFloat(), it) }
        }

        private fun <T> withSize(paint: Paint, block: (Paint) -> T): T {
            val old = paint.textSize
            if (size > 0) paint.textSize = size.toFloat()
            try {
                return block(paint)
            } finally {
                paint.textSize = old
            }
        }
    }
}
