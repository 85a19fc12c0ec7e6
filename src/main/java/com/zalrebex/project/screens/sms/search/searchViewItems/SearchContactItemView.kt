package com.zalrebex.project.screens.sms.search.searchViewItems

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.utils.ProjectUtils

/** A contact found by the chats search that has no chat yet: its name (the key marked) and number, or Invite when it is no app user. */
class SearchContactItemView(context: Context?) : LinearLayout(context) {
    private val name = TextView(context).apply { id = R.id.display_name; textSize = 16f }
    private val number = TextView(context).apply { textSize = 13f }

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        addView(name)
        addView(number)
    }

    fun fillContactView(contact: Contact, searchKey: String) {
        ProjectUtils.highlightText(name, contact.displayName, searchKey, TextView.BufferType.SPANNABLE)
        number.text = if (contact.isInternal) contact.firstContactNumber?.let { it.number ?: it.email } else context.getString(R.string.invite)
    }
}
