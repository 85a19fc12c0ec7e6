/*
 * Builds a report confirmation body of three stacked messages, a block checkbox that starts
 * checked, and the base class's buttons, in the order init calls their builders. Unlike the
 * sibling layouts, init sets only the OK label, so title shows whatever titleTextView already
 * holds. The three text views are private and fixed once built, so callers interact only through
 * title, isChecked and checkBox. Because of the pre-check, a caller reading isChecked without user
 * input gets true.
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

class CustomReportDialogLayout(
            context: Context, attrs: AttributeSet? = null
    ) : BaseCustomDialogLayout(context, attrs) {

    var checkBox: CheckBox? = null
    private var textView1: TextView? = null
    private var textView2: TextView? = null
    private var textView3: TextView? = null

    var title: String
        get() {
            return titleTextView?.text.toString()
        }
        set(value) {
            titleTextView?.text = value
        }

    var isChecked: Boolean
        get() {
            // Falls back to false only while checkBox is null; after init it starts at true
            // because createCheckBox pre-checks the widget.
            return checkBox?.isChecked ?: false
        }
        set(value) {
            checkBox?.isChecked = value
        }

    init {
        createTextView1()
        createTextView2()
        createTextView3()
        createCheckBox()
        addButtonsToParent()
        okButton?.text = context.getString(StringRes.report)
    }

    private fun createCheckBox() {
        checkBox = CheckBox(ContextThemeWrapper(context, StyleRes.CheckBoxStyle)).apply {
            // Inside this apply the CheckBox is the innermost receiver, so this sets the widget
            // itself. The outer isChecked setter would do nothing here, because checkBox is
            // assigned only after apply returns.
            isChecked = true
        }
        checkBox?.apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = getDp(16)
            }
            // The outer qualifier picks the layout's context, not the CheckBox's themed wrapper
            // that plain context would resolve to here.
            setTextColor(ContextCompat.getColor(this@CustomReportDialogLayout.context, ColorRes.color_black))
            setText(StringRes.also_block_this_contact)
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
        textView1?.setText(StringRes.the_reported_user_s_profile_activity_will_be_reviewed)
        textView1?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView1?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        addView(textView1)
    }

    private fun createTextView2() {
        textView2 = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = getDp(4)
            }

        }
        textView2?.setText(StringRes.please_note_that_user_s_messages_and_communication_history)
        textView2?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        textView2?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(textView2)
    }

    private fun createTextView3() {
        textView3 = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                // The 16 dp under the last paragraph, versus 4 dp between the first two, separates
                // the message block from the checkbox.
                bottomMargin = getDp(16)
            }
        }
        textView3?.setText(StringRes.reported_user_will_not_be_notified_about_reporting)
        textView3?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView3?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        addView(textView3)
    }

}
