package com.zalrebex.project.core

import android.widget.TextView
import com.zalrebex.project.core.managers.OrientationManager

/** Left-to-right mark: keeps a number such as "+15555550100" in order inside right-to-left text. */
private const val LTR_MARK = "\u200E"

/** Shows text in textView, led by a left-to-right mark when the app's language is right to left. */
fun setTextWithDividerIfNeeded(textView: TextView, text: String?) {
    textView.text = if (OrientationManager.isRtl() && !text.isNullOrEmpty()) LTR_MARK + text else text
}

@JvmName("setTextWithDividerIfNeededOn")
fun TextView.setTextWithDividerIfNeeded(text: String?) = setTextWithDividerIfNeeded(this, text)

/** The text setTextWithDividerIfNeeded showed, without the mark it may have added. */
fun getTextWithoutDividerIfNeeded(textView: TextView): CharSequence = textView.text.toString().replace(LTR_MARK, "")
