/*
 * Builds an unpin-all confirmation: init adds the question text first, then calls
 * addButtonsToParent, and only then writes the title and OK label, so those writes land on views
 * the base class holds. Every view access is a safe call, so a null titleTextView or okButton
 * makes the matching write a no-op.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import res.ColorRes
import res.StringRes

/**
 * Message plus buttons only. Title and OK text come from string resources at construction and can
 * be replaced through title and okButton.
 */
class CustomUnpinAllDialogLayout(
            context: Context, attrs: AttributeSet? = null
    ) : BaseCustomDialogLayout(context, attrs) {

    var textView1: TextView? = null

    var title: String
        get() {
            // Returns "null" when titleTextView gives null.
            return titleTextView?.text.toString()
        }
        set(value) {
            titleTextView?.text = value
        }

    init {
        createTextView1()
        addButtonsToParent()
        title = context.getString(StringRes.unpin_all_messages_text)
        okButton?.text = context.getString(StringRes.unpin_all_text)
    }

    private fun createTextView1() {
        textView1 = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                // Only 4 dp sits under the single message, the same spacing the other dialog
                // layouts use under their first line.
                bottomMargin = getDp(4)
            }
        }
        textView1?.setText(StringRes.are_you_sure_you_want_to_unpin_all_messages)
        textView1?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView1?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        addView(textView1)
    }
}
