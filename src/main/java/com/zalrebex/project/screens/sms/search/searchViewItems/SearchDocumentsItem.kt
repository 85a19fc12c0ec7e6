/*
 * Builds a two-line search result row in code: a title with the search key marked, and an info
 * line with the chat name and the time. The class is open so the media and audio result rows reuse
 * the layout and configureItem, which is called again on each bind.
 */
package com.zalrebex.project.screens.sms.search.searchViewItems

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiDateTimeUtils
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.utils.ProjectUtils

/** A file found by the chats search's documents filter: its name (the key marked), its chat and when it came. */
open class SearchDocumentsItem(context: Context?) : LinearLayout(context) {
    /**
     * Each line is capped at one line, so every row stays two lines tall.
     */
    protected val title = TextView(context).apply { textSize = 15f; maxLines = 1 }
    protected val info = TextView(context).apply { textSize = 13f; maxLines = 1 }

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        addView(title)
        addView(info)
    }

    fun configureItem(message: ZangiMessage, searchKey: String?) {
        // The title falls back from the message text to ext, then to an empty string, so
        // highlightText always gets text.
        ProjectUtils.highlightText(title, message.msg ?: message.ext ?: "", searchKey, TextView.BufferType.SPANNABLE)
        // The conversation's display name is used when there is one; otherwise the raw
        // message.chat.
        val chat = message.conversation?.let { ConversationListItem.displayName(it) } ?: message.chat
        info.text = chat + " · " + ZangiDateTimeUtils.getDateForConversationHistory(message.time, context)
    }
}
