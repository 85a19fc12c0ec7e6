package com.zalrebex.project.core.fileWorker

import com.zalrebex.project.core.model.sms.ZangiMessage

/**
 * The album of outgoing images and videos being sent together: groupMessagesCount parts in one
 * row. The first part opens the album (a row of its own); the next ones join it.
 */
object TransferModelMessageHelper {
    /** How many parts the album being sent has; 0 when none is being sent. */
    var groupMessagesCount = 0

    private var album: ZangiMessage? = null

    /** The new album row for message, or null when the open album took it as a part. */
    @Synchronized
    fun addToCombinedMessage(message: ZangiMessage): ZangiMessage? {
        val open = album
        if (open != null && open.chat == message.chat && open.combinedMessages.size < groupMessagesCount) {
            open.addToCombinedMessages(message)
            if (open.combinedMessages.size >= groupMessagesCount) {
                album = null
                groupMessagesCount = 0
            }
            return null
        }
        val row = ZangiMessage()
        row.msgId = message.msgId
        row.chat = message.chat
        row.to = message.to
        row.isGroup = message.isGroup
        row.time = message.time
        row.messageType = message.messageType
        row.status = message.status
        row.conversation = message.conversation
        row.addToCombinedMessages(message)
        album = row
        return row
    }
}
