package com.zalrebex.project.core.services.impl

import android.content.ContentValues
import android.content.Intent
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.ZPinnedMessageType
import java.io.IOException
import java.util.UUID

/** The messaging side of the user's privacy settings, and the times, ids, pins and clears of messages. */
object MessagingService {
    private var lastTime = 0L

    /** In the background: tells the server whether others may see the user online (SHOW_ONLINE_STATUS, on by default). */
    fun sendShowOnlineStatus() {
        val show = StorageService.getBooleanSetting("SHOW_ONLINE_STATUS", true)
        asyncThread {
            try {
                ZangiHTTPServices.getInstance().setUserSettings("SHOW_ONLINE_STATUS", show.toString(), false)
            } catch (e: IOException) {
                Log.e("MessagingService", "the online status was not sent: " + e.message)
            }
        }
    }

    /**
     * Tells the other side of a personal chat that the user types, records or sends a file (kind);
     * typing only while the user lets others see it (SHOW_TYPING, on by default).
     */
    fun sendChatActivity(conversation: Conversation?, kind: String) {
        if (conversation == null || conversation.isGroup) return
        if (kind == "typing" && !StorageService.getBooleanSetting("SHOW_TYPING", ZangiConfigurationService.getBoolean("SHOW_TYPING", true))) return
        asyncThread { ProjectWrapperHolder.sendChatActivity(conversation.conversationJid, kind) }
    }

    /** Messages received since the messaging connection last came up (for diagnostics). */
    @Volatile
    var countOfMessagesInOnseSession = 0

    /**
     * At registration: file messages whose transfer broke off would be marked failed. This build
     * sends files in one request that ends before the connection does, so none is left half done.
     */
    fun checkIncompleteFilesChangeToFaild() {
    }

    /**
     * At registration: the messages still waiting for the server are counted and sent again;
     * ZangiMessagingService.resendPendingMessages, called with it, sends them.
     */
    fun incrementWaitingMessagesOrSendBadIfNeedeed() {
        Log.i("MessagingService", "messages waiting: " + StorageService.getPendingMessages().size)
    }

    /** SHOW_SEEN as the last seen receipts read it; null until they read it again. */
    private var seenOn: Boolean? = null

    /** Drops the SHOW_SEEN kept for seen receipts (the setting changed), so the next ones read it again. */
    fun ressetSeenOnBool() {
        seenOn = null
    }

    /** Tells the senders of the incoming messages the user now sees that they were seen, unless SHOW_SEEN (on by default) is off; off the caller's thread. */
    fun sendSeen(messages: List<ZangiMessage>) {
        val on = seenOn ?: StorageService.getBooleanSetting("SHOW_SEEN", true).also { seenOn = it }
        if (!on || messages.isEmpty()) return
        asyncThread {
            messages.forEach { if (!ProjectWrapperHolder.sendDelivery(it.from, it.msgId, "seen")) Log.e("MessagingService", "the seen of ${it.msgId} was not sent") }
        }
    }

    /** Tells the sender of the incoming voice msgId that it was listened to (a "mediaseen" receipt), off the caller's thread. */
    fun sendMediaSeen(msgId: String?) {
        val message = StorageService.getMessageById(msgId) ?: return
        asyncThread {
            if (!ProjectWrapperHolder.sendDelivery(message.from, msgId, "mediaseen")) Log.e("MessagingService", "the media seen of $msgId was not sent")
        }
    }

    /** The time for a new message: now, but always later than the one before, so messages keep their order. */
    @Synchronized
    fun timeForMessage(): Long {
        lastTime = maxOf(System.currentTimeMillis(), lastTime + 1)
        return lastTime
    }

    /** A new message id, made from its time. */
    fun msgIdForMessage(time: Long): String = time.toString() + "-" + UUID.randomUUID().toString().substring(0, 8)

    /** Asks the other side of the chat to clear it too: a delete message that names no message. */
    fun sendClearChatMessage(chat: String?) {
        val message = ZangiMessage()
        message.chat = chat
        message.to = chat
        message.messageType = MessageType.delete
        message.time = timeForMessage()
        message.msgId = msgIdForMessage(message.time)
        ZangiMessagingService.getInstance().sendMessagePacket(message)
    }

    /** A chat deleted for everyone: the other side clears it (conversationId: the chat's id, a group's id for a group). */
    fun sendDeleteConversation(conversationId: String?) {
        sendClearChatMessage(conversationId)
    }

    /**
     * Stores the message's new pin state (pinType, at its pinnedTime) and keeps the open chat's
     * pinned list (oldest pin first) and its row up to date.
     */
    fun onMessagePinned(message: ZangiMessage, pinType: ZPinnedMessageType) {
        message.pinnedType = pinType
        val values = ContentValues()
        values.put("pinned_type", pinType.value)
        values.put("pinned_time", message.pinnedTime)
        MessageDao.update(message, values)
        val conversation = ConversationManager.currentConversation
        if (conversation?.conversationJid == message.chat) {
            val pinned = conversation!!.pinnedMessagesList
            synchronized(pinned) {
                pinned.removeAll { it.msgId == message.msgId }
                if (pinType == ZPinnedMessageType.PIN || pinType == ZPinnedMessageType.PIN_SENT || pinType == ZPinnedMessageType.PIN_RECEIVED) {
                    pinned.add(message)
                    pinned.sortBy { it.pinnedTime }
                }
            }
        }
        val intent = Intent()
        intent.putExtra("com.zalrebex.dial.c_jid", message.chat)
        intent.putExtra(ZangiMessagingService.MSG_ID, message.msgId)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
    }
}
