package com.zalrebex.project.screens.utils

import android.text.Spannable
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import com.zalrebex.project.core.managers.OrientationManager

/** Lays the text out in the direction of the app's language. */
fun TextView.setUITextDirection() {
    textDirection = if (OrientationManager.isRtl()) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
}

/** The text without its last character when that is c. */
fun removeLastCharacter(text: String, c: Char): String = if (text.endsWith(c)) text.dropLast(1) else text

/** Centres the pictures (smileys) in the first length characters of text on their line. */
fun setCentredSpan(length: Int, text: Spanned) {
    val spannable = text as? Spannable ?: return
    for (span in spannable.getSpans(0, minOf(length, spannable.length), ImageSpan::class.java)) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        spannable.removeSpan(span)
        spannable.setSpan(ImageSpan(span.drawable, DynamicDrawableSpan.ALIGN_CENTER), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/** The height of the theme's action bar (a toolbar's height), in pixels. */
fun android.content.Context.getToolbarHeight(): Int {
    val value = android.util.TypedValue()
    theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)
    return android.util.TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
}

/**
 * The text without the special characters c, the parts between each pair of them marked with span
 * (and bold when bold): "Share *your number*" shows "your number" marked.
 */
fun highlightTextBySpecialChar(c: Char, text: String, bold: Boolean, span: android.text.style.CharacterStyle): CharSequence {
    val result = android.text.SpannableStringBuilder()
    text.split(c).forEachIndexed { index, part ->
        val start = result.length
        result.append(part)
        if (index % 2 == 1) {
            result.setSpan(android.text.style.CharacterStyle.wrap(span), start, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (bold) result.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    return result
}
