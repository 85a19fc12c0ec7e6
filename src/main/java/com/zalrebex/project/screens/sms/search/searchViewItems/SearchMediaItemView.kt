package com.zalrebex.project.screens.sms.search.searchViewItems

import android.content.Context
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.model.sms.ZangiMessage

/** A photo, video or GIF found by the chats search's filters: its caption (the key marked), its chat and when it came. */
class SearchMediaItemView(context: Context?) : SearchDocumentsItem(context) {
    fun configure(message: ZangiMessage, searchKey: String?, position: Int, delegate: ChatSearchAdapter.ChatSearchAdapterDelegate?) {
        configureItem(message, searchKey)
    }
}
