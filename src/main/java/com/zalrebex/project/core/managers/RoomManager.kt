package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.Conversation

/** The group chats (rooms): the one the user looks at. */
object RoomManager {
    private var conversation: Conversation? = null

    /** The group chat whose members or call the user opens. */
    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    /**
     * The user registered again. The messaging server relays a group's messages and calls to each
     * member as they come, so there is no room to join again.
     */
    fun connected() {
    }
}
