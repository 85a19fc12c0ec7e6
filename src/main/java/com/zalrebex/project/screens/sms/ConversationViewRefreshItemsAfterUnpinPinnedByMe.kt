/*
 * Unpins and redraws only loaded messages whose pin type is PIN_RECEIVED, then lets the pin
 * manager reset if needed.
 */
package com.zalrebex.project.screens.sms

internal fun ConversationView.refreshItemsAfterUnpinPinnedByMe() {
    val items = this.conversationAdapter?.items
    items?.takeIf { it.isNotEmpty() }?.forEach { zm ->
        if (zm.pinnedType == ZPinnedMessageType.PIN_RECEIVED) {
            zm.pinnedType = ZPinnedMessageType.UNPIN
            this.conversationAdapter?.updateItem(zm)
        }
    }
    ZMessagePinManager.resetIfNeeded()
}
