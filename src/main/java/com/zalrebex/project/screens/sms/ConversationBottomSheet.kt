package com.zalrebex.project.screens.sms

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.project.core.model.sms.ZangiMessage
import res.IdRes

/**
 * A chat's input bar: the message input with its attach, emoji and send buttons, and above them
 * the line that tells what the input replies to or edits.
 */
class ConversationBottomSheet(view: View) {
    val messageInput: EditText = view.findViewById(IdRes.conversation_message_input)
    val sendButton: View = view.findViewById(IdRes.conversation_send_button)
    val attachButton: View = view.findViewById(IdRes.conversation_attach_button)
    val smileButton: View = view.findViewById(IdRes.conversation_smile_button)
    val replyClose: View = view.findViewById(IdRes.conversation_reply_close)
    private val replyLayout: View = view.findViewById(IdRes.conversation_reply_layout)
    private val replyText: TextView = view.findViewById(IdRes.conversation_reply_text)

    /** The message whose text the input edits, or null. */
    var editedMessage: ZangiMessage? = null

    fun showReply(text: String) {
        replyText.text = text
        replyLayout.visibility = View.VISIBLE
    }

    fun hideReply() {
        replyLayout.visibility = View.GONE
    }
}
