/*
 * Unpins every message in this conversation. It optionally sends the unpin-all message, clears
 * pins in storage, then refreshes adapter items on the main thread.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.services.impl.StorageService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ConversationView.applyUnpinAllPinnedMessages(isSend: Boolean) {
    if (isSend) {
        ZMessagePinManager.sendAllMessageUnPin(this.conversation)
    }
    StorageService.unpinAllPinnedMessages(this.conversation?.conversationJid)

    CoroutineScope(Dispatchers.Main).launch {
        this@applyUnpinAllPinnedMessages.refreshItemsAfterUnpinAll()
    }
}
