/*
 * Builds a fixed vertical layout in code: the number in large type, a grey description, and a
 * tappable copy row, with 12 dp and 24 dp gaps. The number starts empty. The host fills it with
 * setMyNumber and supplies the copy action with onCopyItemClick. A later call to either replaces
 * the earlier number or action. The view never copies anything itself; the action does.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setTextWithDividerIfNeeded

/** The user's private number in large type, what it is for, and a row that copies it. */
class AppPrivateNumberScreen(context: Context) : LinearLayout(context) {
    private val numberText = TextView(context).apply {
        id = R.id.app_private_number_text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        setTextColor(ContextCompat.getColor(context, R.color.color_black))
        gravity = Gravity.CENTER
    }
    private val copyText = TextView(context).apply {
        id = R.id.app_private_number_copy
        setText(R.string.copy_number)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        gravity = Gravity.CENTER
        // The padding and ripple background give the copy row a larger touch area and tap
        // feedback.
        setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        setPadding(getDp(16), getDp(32), getDp(16), getDp(16))
        // Full width with centred gravity centres the number across the screen.
        addView(numberText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(TextView(context).apply {
            setText(R.string.app_private_number_desc)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(12) })
        // The 24 dp margin sets the copy row apart from the description above it.
        addView(copyText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = getDp(24) })
    }

    fun setMyNumber(number: String) {
        numberText.setTextWithDividerIfNeeded(number)
    }

    /** What a tap on the copy row does. */
    fun onCopyItemClick(onCopy: () -> Unit) {
        // Until this is called, taps on the row do nothing. A second call replaces the earlier
        // action.
        copyText.setOnClickListener { onCopy() }
    }
}
