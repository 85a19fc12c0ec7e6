/*
 * Builds a gift notice body with one message line, then calls addButtonsToParent, then sets the
 * title and OK label from string resources. createTextView1 must run before addButtonsToParent so
 * that the message comes before anything the buttons add. title reads and writes titleTextView and
 * yields the string "null" if that view is null.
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

class CustomGiftPremiumDialogLayout(
            context: Context, attrs: AttributeSet? = null
    ) : BaseCustomDialogLayout(context, attrs) {

    var textView1: TextView? = null

    var title: String
        get() {
            return titleTextView?.text.toString()
        }
        set(value) {
            titleTextView?.text = value
        }

    init {
        createTextView1()
        addButtonsToParent()
        title = context.getString(StringRes.gift_premium_text)
        // The OK label is replaced only after addButtonsToParent; if okButton is still null at
        // that point, this line does nothing.
        okButton?.text = context.getString(StringRes.premium_features_text)
    }

    private fun createTextView1() {
        textView1 = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = getDp(4)
            }
        }
        textView1?.setText(StringRes.you_have_received_gift_premium_dialog_title_text)
        textView1?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView1?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        addView(textView1)
    }
}
