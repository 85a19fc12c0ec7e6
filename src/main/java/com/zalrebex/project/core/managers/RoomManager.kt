package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.utils.CheckNumbersManager

/** The group chats (rooms): the one the user looks at. */
object RoomManager {
    private var conversation: Conversation? = null

    /** The group chat whose members or call the user opens. */
    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
        // Its members' numbers are checked: which are the app's users, with their profiles.
        CheckNumbersManager.checkNumbers(conversation)
    }

    /**
     * The user registered again. The messaging server relays a group's messages and calls to each
     * member as they come, so there is no room to join again.
     */
    fun connected() {
    }
}
