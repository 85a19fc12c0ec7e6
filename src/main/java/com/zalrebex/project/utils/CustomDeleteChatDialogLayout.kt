/*
 * Builds the body of the delete-conversation confirmation dialog on top of BaseCustomDialogLayout.
 * The init block adds a message line and a labelled checkbox as child views before calling
 * addButtonsToParent, so both come before the buttons. It then sets the title and turns the OK
 * button into a red delete action. The checkbox carries a premium icon, and callers read its state
 * through isChecked once the user confirms.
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
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.R

class CustomDeleteChatDialogLayout(context: Context, attr: AttributeSet? = null) : BaseCustomDialogLayout(context, attr) {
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
        title = context.getString(R.string.delete_conversation_text)
        okButton?.text = context.getString(R.string.delete)
        okButton?.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
    }

    private fun createCheckBox() {
        checkBox = CheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle))
        checkBox!!.setText(R.string.permanently_delete_also_text)
        // The drawable slots are absolute left and right, so the icon goes on the left in
        // right-to-left layouts and on the right otherwise, placing it after the label in reading
        // order.
        if (OrientationManager.isRtl()) {
            checkBox?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_premium_user_icon, 0, 0, 0)
        } else {
            checkBox?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_premium_user_icon, 0)
        }
        // Sets the gap between the label and the icon.
        checkBox?.setCompoundDrawablePadding(12.getDp())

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
        textView1?.setText(R.string.delete_message)
        textView1?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView1?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(textView1)
    }

    /**
     * Reads false and ignores writes when the checkbox has not been created, so a caller sees an
     * unchecked box rather than an error.
     */
    var isChecked: Boolean
        get() = checkBox?.isChecked ?: false
        set(value) {
            checkBox?.isChecked = value
        }
}
