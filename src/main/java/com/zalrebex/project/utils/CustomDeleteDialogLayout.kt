/*
 * Builds a delete confirmation body: a message line and a checkbox are appended in that order,
 * then addButtonsToParent runs, and only after that are the title and OK button set. Every view
 * access is a safe call, so a null titleTextView or okButton turns the matching write into a
 * no-op. Callers read and toggle the checkbox through isChecked instead of touching checkBox
 * directly.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import res.ColorRes
import res.StringRes
import res.StyleRes

class CustomDeleteDialogLayout(
    context: Context, attrs: AttributeSet? = null
) : BaseCustomDialogLayout(context, attrs) {

    var checkBox: CheckBox? = null
    var textView1: TextView? = null

    var title: String
        get() {
            // When titleTextView returns null this yields the string "null", not an empty
            // string.
            return titleTextView?.text.toString()
        }
        set(value) {
            titleTextView?.text = value
        }

    var isChecked: Boolean
        get() {
            // Reports false while checkBox is null; once createCheckBox has run in init, it
            // mirrors the widget's state.
            return checkBox?.isChecked ?: false
        }
        set(value) {
            checkBox?.isChecked = value
        }

    init {
        createTextView1()
        createCheckBox()
        // Runs after both body views are added, so anything it appends follows them in child
        // order.
        addButtonsToParent()
        title = context.getString(StringRes.delete)
        okButton?.text = context.getString(StringRes.delete)
        // Colors the OK label red, replacing the text color the button had before this line.
        okButton?.setTextColor(ContextCompat.getColor(context, ColorRes.app_red_1))
    }

    private fun createCheckBox() {
        checkBox = CheckBox(ContextThemeWrapper(context, StyleRes.CheckBoxStyle))
        checkBox?.apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = getDp(16)
            }
            setText(StringRes.delete_message_everywhere)
            // The outer qualifier is needed because, inside apply, plain context would resolve to
            // the CheckBox's themed wrapper.
            setTextColor(ContextCompat.getColor(this@CustomDeleteDialogLayout.context, ColorRes.color_black))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        }

        addView(checkBox)
    }

    private fun createTextView1() {
        textView1 = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = getDp(4)
            }
        }
        textView1?.setText(StringRes.delete_message)
        textView1?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView1?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        addView(textView1)
    }
}
