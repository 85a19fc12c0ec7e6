package com.zalrebex.project.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.RecordingObject
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.core.utils.ZangiDateTimeUtils
import com.zalrebex.project.screens.sms.ZMessagePinManager
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SearchUtils

/**
 * A chat's row in the chats list: its avatar, name (the search key marked), last message (or who
 * is typing or recording), time, unread count and the mute and pin marks. A long press and a tap
 * on the avatar go to the delegate; a selected row is tinted while rows are being selected.
 */
class ConversationListItem(context: Context?) : FrameLayout(context) {

    interface ConversationListItemDelegate {
        fun onTouch(v: View, event: MotionEvent, conversationListItem: ConversationListItem): Boolean
        fun onLongClick(conversationListItem: ConversationListItem)
        fun onAvatarClick(v: View, item: ConversationListItem)
    }

    var conversation: Conversation? = null
        private set
    var delegate: ConversationListItemDelegate? = null
    var searchKey: String? = null
    var mTypingObjectInfo: RecordingObject? = null
    var mRecordingObjectInfo: RecordingObject? = null

    val avatarImageView = AvatarImageView(getContext()).apply { id = R.id.conversation_list_item_avatar }
    private val name = TextView(context).apply {
        id = R.id.display_name
        textSize = 16f
        setTypeface(null, Typeface.BOLD)
        maxLines = 1
        setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color))
    }
    private val lastMessage = TextView(context).apply { id = R.id.conversation_list_item_message; textSize = 14f; maxLines = 1 }
    private val date = TextView(context).apply { textSize = 12f }
    private val unread = TextView(context).apply {
        id = R.id.conversation_list_item_unread
        textSize = 12f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        minWidth = getDp(20)
        setPadding(getDp(5), 0, getDp(5), 0)
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_main_color))
    }
    private val muteIcon = ImageView(context).apply { id = R.id.conversation_list_item_muted; setImageResource(R.drawable.ic_action_mute) }
    private val pinIcon = ImageView(context).apply { id = R.id.conversation_list_item_pinned; setImageResource(R.drawable.ic_action_pin) }
    var dividerView: View? = View(context).apply { setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_gray_2)) }

    var isInSelectedMode = false
        set(value) {
            field = value
            showSelection()
        }
    var isItemSelected = false
        set(value) {
            field = value
            showSelection()
        }

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
            addView(avatarImageView, LinearLayout.LayoutParams(getDp(48), getDp(48)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(name)
                addView(lastMessage)
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = getDp(12) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                addView(date)
                addView(LinearLayout(context).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    addView(muteIcon, LinearLayout.LayoutParams(getDp(16), getDp(16)))
                    addView(pinIcon, LinearLayout.LayoutParams(getDp(16), getDp(16)))
                    addView(unread, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDp(20)))
                })
            })
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(row)
            addView(dividerView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1).apply { marginStart = getDp(76) })
        })
        setOnLongClickListener {
            delegate?.onLongClick(this)
            true
        }
        avatarImageView.setOnClickListener { delegate?.onAvatarClick(it, this) }
    }

    /** Shows the chat as it is stored now; a person's chat keeps the name shown (the avatar menu's). */
    fun configureItem(conversation: Conversation) {
        this.conversation = conversation
        val jid = conversation.conversationJid
        val shown = displayName(conversation)
        if (!conversation.isGroup) conversation.name = shown
        ProjectUtils.highlightText(name, shown, searchKey, TextView.BufferType.SPANNABLE)
        lastMessage.text = when {
            mTypingObjectInfo?.from == jid -> context.getString(R.string.typing)
            mRecordingObjectInfo?.from == jid -> context.getString(R.string.recording)
            !conversation.incompleteText.isNullOrEmpty() -> context.getString(R.string.draft_message, conversation.incompleteText)
            // A group's message from a member comes with the member's name.
            else -> conversation.zangiMessages?.takeIf { conversation.isGroup && it.isIncoming }?.let { ContactNumber.getNumberName(it.from, it.email) + ": " }.orEmpty() +
                (conversation.zangiMessages?.let { preview(it) } ?: conversation.lastMessage ?: "")
        }
        date.text = if (conversation.lastUpdateDate > 0) ZangiDateTimeUtils.getDateForConversationHistory(conversation.lastUpdateDate, context) else ""
        val count = MessageDao.countUnread(jid)
        unread.text = count.toString()
        unread.visibility = if (count > 0) View.VISIBLE else View.GONE
        muteIcon.visibility = if (ZangiMuteService.getInstance().getMute(jid)?.isMuted == true) View.VISIBLE else View.GONE
        pinIcon.visibility = if (conversation.isPinned) View.VISIBLE else View.GONE
        avatarImageView.loadAvatar(if (conversation.isGroup) conversation.conversationId else conversation.displayNumber ?: jid, conversation.isGroup)
        showSelection()
    }

    /** The last message as the list tells it: a text as it reads, any other kind by what it is. */
    private fun preview(message: ZangiMessage): CharSequence = when (message.messageType) {
        MessageType.image, MessageType.thumb_image -> context.getString(if (message.isGif) R.string.gif_preview else R.string.photo_preview)
        MessageType.video, MessageType.thumb_video -> context.getString(R.string.video_preview)
        MessageType.voice -> context.getString(R.string.voice_message)
        MessageType.file -> context.getString(R.string.file_preview)
        MessageType.sticker -> context.getString(R.string.sticker_message)
        MessageType.location -> context.getString(R.string.location_message)
        MessageType.pin -> ZMessagePinManager.getPinDisplayMessage(message) ?: ""
        MessageType.join, MessageType.kick, MessageType.leave, MessageType.changename, MessageType.change_avatar, MessageType.delete ->
            lastMessage.also { SearchUtils.setInfoText(context, it, message) }.text
        else -> message.msg ?: ""
    }

    private fun showSelection() {
        setBackgroundColor(if (isInSelectedMode && isItemSelected) ContextCompat.getColor(context, R.color.search_view_text_color) else Color.TRANSPARENT)
    }

    companion object {
        /** A group's name; a person's contact name, else profile name, else number or address (now, not as the chat was loaded). */
        fun displayName(conversation: Conversation): String {
            if (conversation.isGroup) return conversation.name ?: conversation.conversationJid
            val number = conversation.displayNumber ?: conversation.conversationJid
            StorageService.getContactNumber(number)?.firstContact?.displayName?.takeIf { it.isNotEmpty() }?.let { return it }
            val fallback = ContactNumber.getNumberName(number, conversation.displayEmail) ?: number
            return ZangiProfileServiceImpl.setNameByProfile(ZangiProfileServiceImpl.getInstance().getUserProfile(number), fallback)
        }
    }
}
