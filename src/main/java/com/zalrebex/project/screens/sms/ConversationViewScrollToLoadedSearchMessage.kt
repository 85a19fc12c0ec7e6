/*
 * Loads search results into the adapter and scrolls to the given message id; a null list changes
 * nothing.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.ZangiMessage

internal fun ConversationView.scrollToLoadedSearchMessage(
    loadedMessages: List<ZangiMessage>?,
    msgId: Long,
) {
    if (loadedMessages == null) {
        return
    }
    this.setAdapterItems(loadedMessages, true)
    this.scrollMsgID = msgId
    this.scrollByMsgId(msgId)
}
