/*
 * Builds a pin confirmation body: a question line, a checkbox that gets no label here, and then
 * the base class's buttons, appended in the order init calls them. Title and OK label are set
 * afterwards through safe calls on titleTextView and okButton. The checkbox state is exposed
 * through isChecked, which reads false and ignores writes while checkBox is null.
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

class CustomPinDialogLayout(
    context: Context, attrs: AttributeSet? = null
) : BaseCustomDialogLayout(context, attrs) {

    var checkBox: CheckBox? = null
    var textView1: TextView? = null

    var title: String
        get() {
            // toString is called on the nullable result, so a missing titleTextView gives "null"
            // rather than an empty string.
            return titleTextView?.text.toString()
        }
        set(value) {
            titleTextView?.text = value
        }

    var isChecked: Boolean
        get() {
            return checkBox?.isChecked ?: false
        }
        set(value) {
            checkBox?.isChecked = value
        }

    init {
        createTextView1()
        createCheckBox()
        addButtonsToParent()
        title = context.getString(StringRes.pin_message_text)
        okButton?.text = context.getString(StringRes.pin_text)
    }

    private fun createCheckBox() {
        // The themed wrapper applies CheckBoxStyle to this widget only and leaves the layout's own
        // context unthemed.
        checkBox = CheckBox(ContextThemeWrapper(context, StyleRes.CheckBoxStyle))
        checkBox?.apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                // The 16 dp margin here, against 4 dp under the message, leaves the larger gap
                // between the checkbox and whatever follows it.
                bottomMargin = getDp(16)
            }
            setTextColor(ContextCompat.getColor(this@CustomPinDialogLayout.context, ColorRes.color_black))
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
        textView1?.setText(StringRes.do_you_want_to_pin_this_message_on_the_top_of_your_conversation)
        textView1?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView1?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        addView(textView1)
    }
}
