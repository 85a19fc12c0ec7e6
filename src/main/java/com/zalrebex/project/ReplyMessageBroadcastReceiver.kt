/*
 * Turns a notification's inline reply into an outgoing text message. onReceive reads the typed
 * text and the chat from the intent and builds a ZangiMessage from the signed-in user's number. It
 * then hands the message to the messaging service to store, add to the chat and send, in that
 * order, and afterwards clears that chat's notifications.
 */
package com.zalrebex.project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.push.NotificationController
import java.util.UUID

/**
 * The reply action of a chat or missed-call notification: the text typed in the notification goes
 * to the chat (com.zalrebex.dial.c_jid) as a message, and the chat's notification goes away.
 */
class ReplyMessageBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("com.zalrebex.dial.REPLY_MESSAGE_TEXT")?.toString()
        val chat = intent.getStringExtra("com.zalrebex.dial.c_jid")
        // Blank text or a missing chat ends here, so nothing is stored or sent.
        if (text.isNullOrBlank() || chat.isNullOrEmpty()) return
        val message = ZangiMessage()
        message.msgId = UUID.randomUUID().toString()
        message.from = AppUserManager.userNumber
        message.to = chat
        message.chat = chat
        message.msg = text
        message.messageType = MessageType.text
        message.time = System.currentTimeMillis()
        // The group flag comes from the stored conversation, so a chat with no stored conversation
        // is sent as one-to-one.
        message.isGroup = StorageService.getConversationItemByChat(chat)?.isGroup == true
        val messaging = ZangiMessagingService.getInstance()
        // The message is stored before it is added to the chat or sent, and the store call is told
        // not to encrypt it.
        messaging.storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
        messaging.addToChat(message)
        messaging.sendMessagePacket(message)
        NotificationController.removeNotifications(chat)
    }
}
