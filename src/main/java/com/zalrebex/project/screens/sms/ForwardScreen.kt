/*
 * Lists the user's visible chats, leaving out those the user was kicked from, each labelled by
 * name or else by jid. Tapping a chat reuses each stored message named under IDS as a new outgoing
 * message to that chat. It then opens that chat and closes the host activity.
 */
package com.zalrebex.project.screens.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager

/**
 * The chats to forward messages to (their msgIds in the arguments): a tapped chat gets a copy of
 * each, sent by the user, and opens.
 */
open class ForwardScreen : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // List positions index this filtered list, so the adapter's labels and the chats stay in
        // step.
        val chats = StorageService.getVisibilityConversations().filter { !it.isKicked }
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, chats.map { it.name ?: it.conversationJid })
        list.setOnItemClickListener { _, _, position, _ ->
            val chat = chats[position]
            val service = ZangiMessagingService.getInstance()
            for (id in arguments?.getStringArrayList(IDS).orEmpty()) {
                // Ids with no stored message are skipped.
                val copy = StorageService.getMessageById(id) ?: continue
                copy.time = MessagingService.timeForMessage()
                // The copy gets a new id made from the new time, so it is stored apart from the
                // message it came from.
                copy.msgId = MessagingService.msgIdForMessage(copy.time)
                copy.chat = chat.conversationJid
                copy.to = chat.conversationJid
                copy.from = AppUserManager.userNumber
                copy.isGroup = chat.isGroup
                copy.isIncoming = false
                copy.status = MessageStatus.pending
                // The reply link, pin, reactions and info belong to the original message and are
                // cleared.
                copy.rel = null
                copy.pinnedType = ZPinnedMessageType.UNPIN
                copy.reactions = ArrayList()
                copy.zangiMessageInfo = null
                // Each copy is stored without end-to-end encryption, added to the chat and only
                // then sent.
                service.storeOutgoingMessage(copy, CryptType.DO_NOT_ENCRYPT)
                service.addToChat(copy)
                service.sendMessagePacket(copy)
            }
            ConversationManager.openConversation(chat, activity, null, null, false, false)
            activity?.finish()
        }
        return list
    }

    companion object {
        const val IDS = Constants.FORWARD_MESSAGE_OBJECT_IDS_LIST
    }
}
