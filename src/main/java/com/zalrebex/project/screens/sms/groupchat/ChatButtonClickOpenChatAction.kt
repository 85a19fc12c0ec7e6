package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.model.sms.Conversation
import kotlin.jvm.internal.Ref

/**
 * Opens the chat for the conversation held by [conversation] at the time of the call.
 */
internal class ChatButtonClickOpenChatAction(private val fragment: GroupInfoFragmentView, private val conversation: Ref.ObjectRef<Conversation>) : () -> Unit {
    override fun invoke() {
        // The ref may be reassigned after construction; element is read only on each invoke, never
        // cached.
        fragment.openChat(conversation.element)
    }
}
