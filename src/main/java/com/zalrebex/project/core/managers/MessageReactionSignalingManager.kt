package com.zalrebex.project.core.managers

import android.content.Intent
import com.google.gson.JsonObject
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.model.sms.MessageReaction
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder

/**
 * Reactions to messages: each member has one on a message (giving the same again takes it off).
 * They are stored with the message and travel to the chat as a message naming the one reacted to
 * (rel) and the reaction.
 */
object MessageReactionSignalingManager {

    /** The user reacts with reaction to each message: it is kept, shown and sent. */
    fun sendReactionAndAdd(messages: List<ZangiMessage>, reaction: String) {
        val me = AppUserManager.userNumber
        for (message in messages) {
            val mine = if (message.reactions.any { it.from == me && it.reaction == reaction }) null else reaction
            apply(message, me, mine)
            val json = JsonObject()
            val time = MessagingService.timeForMessage()
            json.addProperty("msgId", MessagingService.msgIdForMessage(time))
            json.addProperty("type", MessageType.text.value)
            json.addProperty("time", time)
            json.addProperty("rel", message.msgId)
            json.addProperty("reaction", mine ?: "")
            MainApplication.projectWrapperExecutor.execute {
                ProjectWrapperHolder.sendMessage(message.chat, json.get("msgId").asString, json.toString())
            }
        }
    }

    /** The member from reacted in the chat (the sender's, or a group's) to the message msgId (an empty reaction takes it off). */
    fun onReactionReceived(chat: String?, from: String?, msgId: String?, reaction: String?) {
        val message = MessageDao.getMessageById(msgId) ?: return
        if (message.chat != chat) return
        apply(message, from, reaction?.takeIf { it.isNotEmpty() })
    }

    private fun apply(message: ZangiMessage, from: String?, reaction: String?) {
        MessageDao.setReaction(message.msgId, from, reaction)
        message.reactions = ArrayList(message.reactions.filter { it.from != from })
        reaction?.let { message.reactions.add(MessageReaction(from, it)) }
        val intent = Intent()
        intent.putExtra("com.zalrebex.dial.c_jid", message.chat)
        intent.putExtra(ZangiMessagingService.MSG_ID, message.msgId)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
    }
}
