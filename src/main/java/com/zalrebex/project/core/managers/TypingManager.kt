package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.RecordingObject

/**
 * Who is typing now (from: the chat's jid), as the chats list shows it on the chat's row. The
 * engine's typing notices go to the open chat (ConversationView.showChatActivity), not here, so it
 * is set only by the app itself (the list clears it).
 */
object TypingManager {
    var typingObject: RecordingObject? = null
        private set

    fun setTypingObject(typing: RecordingObject?) {
        typingObject = typing
    }

    /** The rows read typingObject when they are drawn; the caller redraws the chat's row. */
    fun notifyForTyping() {
    }
}
