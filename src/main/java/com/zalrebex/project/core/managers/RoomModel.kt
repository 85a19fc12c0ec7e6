package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.Conversation

/** A screen's model that RoomManager tells about the group chats' requests and changes (off the main thread). */
interface RoomModel {
    fun infoChanged(conversation: Conversation)
    fun requestFaild(command: GroupCommand, jid: String, number: String?) {}
    /** The request failed: the server refused it (refusal: its message), or was not reached (refusal null). */
    fun requestFaild(command: GroupCommand, jid: String, number: String?, refusal: String?) = requestFaild(command, jid, number)
    fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?)
    fun destroy()
    fun rollChanged(roll: String?) {}
    fun onMembersChanged()
}
