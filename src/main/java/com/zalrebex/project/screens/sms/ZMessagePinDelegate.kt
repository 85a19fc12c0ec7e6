package com.zalrebex.project.screens.sms

/** What the pinned messages' bar (ZMessagePinManager) asks of its chat. */
interface ZMessagePinDelegate {
    /** Go to the pinned message with this stored id. */
    fun onPinnedMessageClick(id: Long)

    fun onPinnedMessageLongClick()

    fun showUnpinAllMessagesDialog()

    /** Unpin what the other side pinned (a "2" pin code came); isSend also tells the other side. */
    fun unpinAllPinnedMessagesPinnedOnlyByMe(isSend: Boolean)
}
