/*
 * Marks every loaded adapter message unpinned, redraws each, then calls
 * ZMessagePinManager.reset().
 */
package com.zalrebex.project.screens.sms

internal fun ConversationView.refreshItemsAfterUnpinAll() {
    val items = this.conversationAdapter?.items
    items?.takeIf { it.isNotEmpty() }?.forEach { zm ->
        zm.pinnedType = ZPinnedMessageType.UNPIN
        this.conversationAdapter?.updateItem(zm)
    }
    ZMessagePinManager.reset()
}
