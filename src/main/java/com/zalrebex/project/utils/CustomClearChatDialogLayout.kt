/*
 * Builds the body of the clear-chat confirmation dialog on top of BaseCustomDialogLayout. The init
 * block adds a message line and then a checkbox as child views, and only then calls
 * addButtonsToParent, so both come before the buttons in child order. It then sets the title and
 * turns the OK button into a red delete action. Callers read isChecked once the user confirms.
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
import com.zalrebex.project.R

class CustomClearChatDialogLayout(context: Context, attr: AttributeSet? = null) : BaseCustomDialogLayout(context, attr) {
    /**
     * No label is set on this checkbox here, so any text it shows must be set by the caller.
     */
    var checkBox: CheckBox? = null
    var textView1: TextView? = null

    var title: String
        get() = titleTextView?.text.toString()
        set(title) {
            titleTextView?.text = title
        }

    init {
        createTextView1()
        createCheckBox()
        addButtonsToParent()
        title = context.getString(R.string.clear_chat_text)
        okButton?.text = context.getString(R.string.delete)
        okButton?.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
    }

    private fun createCheckBox() {
        checkBox = CheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = 16.getDp()
        checkBox?.layoutParams = params
        checkBox?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        checkBox?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(checkBox)
    }

    private fun createTextView1() {
        textView1 = TextView(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textView1?.layoutParams = params
        // The params object is shared with the view, so setting the margin after the assignment
        // still takes effect.
        params.bottomMargin = 4.getDp()
        textView1?.setText(R.string.are_you_sure_you_want_to_permanently_clear_history_text)
        textView1?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView1?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(textView1)
    }

    /**
     * Reads false and ignores writes when the checkbox has not been created.
     */
    var isChecked: Boolean
        get() = checkBox?.isChecked ?: false
        set(value) {
            checkBox?.isChecked = value
        }
}
