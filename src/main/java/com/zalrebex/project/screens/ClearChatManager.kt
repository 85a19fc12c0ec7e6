package com.zalrebex.project.screens

import android.content.Context
import com.zalrebex.project.core.model.sms.Conversation
import res.StringRes

/** Tells the user that a chat was cleared, here only or also at the other side. */
object ClearChatManager {
    fun showToastMessageForClearChat(context: Context?, conversation: Conversation, isClearForOtherSide: Boolean) {
        val text = if (isClearForOtherSide) StringRes.conversation_cleared_for_all else StringRes.conversation_cleared
        BaseScreen.showCustomToast(context, (context ?: return).getString(text, conversation.name ?: conversation.conversationJid))
    }
}
