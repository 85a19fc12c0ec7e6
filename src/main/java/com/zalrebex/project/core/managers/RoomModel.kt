package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.Conversation

/** A screen's model that RoomManager tells about the group chats' requests and changes (off the main thread). */
interface RoomModel {
    fun infoChanged(conversation: Conversation)
    fun requestFaild(command: GroupCommand, jid: String, number: String?)
    fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?)
    fun destroy()
    fun rollChanged(roll: String?) {}
    fun onMembersChanged()
}
