/*
 * A vertical row holding the unread-messages label and, once asked for, a date header placed above
 * it. The sectionNameByDate getter builds the header on its first read and returns that same view
 * after. configure sets the label's text.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.utils.ConversationAdapterHelper
import res.ColorRes
import res.StringRes

/** The "unread messages" line before the first message the user has not seen; a tap removes it. */
class UnreadInfoItem(context: Context, helper: ConversationAdapterHelper) : LinearLayout(context) {
    private var mSectionNameByDate: TextView? = null
    private val label = TextView(context)

    val sectionNameByDate: TextView
        get() = mSectionNameByDate ?: TextView(context).also {
            it.gravity = Gravity.CENTER
            it.setTextColor(ContextCompat.getColor(context, ColorRes.conversation_section_date_color))
            it.setPadding(0, getDp(8), 0, getDp(8))
            mSectionNameByDate = it
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

    init {
        orientation = VERTICAL
        label.gravity = Gravity.CENTER
        label.setPadding(0, getDp(6), 0, getDp(6))
        label.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        label.setBackgroundColor(ContextCompat.getColor(context, ColorRes.conversationview_unread_message_divider_line_color))
        // The label is added in init, so it is child 0 until the date header is inserted ahead of
        // it.
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Shows the line (at position in the list). */
    fun configure(position: Int) {
        label.text = context.getString(StringRes.conversation_unread_messages)
    }
}
