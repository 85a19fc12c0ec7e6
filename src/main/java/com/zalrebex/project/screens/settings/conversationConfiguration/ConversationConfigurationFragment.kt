package com.zalrebex.project.screens.settings.conversationConfiguration

import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.settings.more.settings.LinesListFragment

/** The chats the user hid from the chat list, by name or number. */
class ConversationConfigurationFragment : LinesListFragment() {
    override val titleId = R.string.hide_conversation_text

    override fun load(): ServiceResult<List<String>> = ServiceResult<List<String>>().apply {
        isOk = true
        body = StorageService.getOnlyHidedConversations().map { it.name ?: it.displayNumber ?: "" }
    }
}
