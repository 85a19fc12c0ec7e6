package com.zalrebex.project.utils

import android.content.Context
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.EventUserHelper

/** Texts of the chats search's rows. */
object SearchUtils {
    /** A group event found by the search, told as its chat tells it ("You left", "Ann joined", …). */
    fun setInfoText(context: Context, textView: TextView, message: ZangiMessage) {
        val user = EventUserHelper(message)
        val who = if (user.isUserMe) context.getString(R.string.you) else user.userDisplayName
        val format = when (message.messageType) {
            MessageType.join -> R.string.conversation_event_joined
            MessageType.kick -> R.string.conversation_event_removed
            MessageType.leave -> R.string.conversation_event_left
            MessageType.changename -> R.string.conversation_event_renamed
            MessageType.change_avatar -> R.string.conversation_event_avatar
            else -> R.string.conversation_event_deleted
        }
        textView.text = context.getString(format, who, message.msg ?: "")
    }
}
