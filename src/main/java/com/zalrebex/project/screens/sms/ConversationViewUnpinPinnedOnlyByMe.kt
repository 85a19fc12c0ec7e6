/*
 * Removes only the pins made by me. It optionally sends the unpin-all message and calls
 * initOldPinnedMessages before storage clears those pins. Then, on the main thread, it unpins
 * PIN_RECEIVED items.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.services.impl.StorageService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ConversationView.applyUnpinPinnedOnlyByMe(isSend: Boolean) {
    if (isSend) {
        ZMessagePinManager.sendAllMessageUnPin(this.conversation)
    }
    ZMessagePinManager.initOldPinnedMessages()
    StorageService.unpinAllPinnedMessagesPinnedOnlyByMe(this.conversation?.conversationJid)

    CoroutineScope(Dispatchers.Main).launch {
        this@applyUnpinPinnedOnlyByMe.refreshItemsAfterUnpinPinnedByMe()
    }
}
