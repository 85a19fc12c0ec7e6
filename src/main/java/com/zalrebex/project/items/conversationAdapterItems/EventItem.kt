/*
 * Shows one event message as a single rounded label, centred in a vertical column. A day header is
 * inserted above it the first time sectionNameByDate is read. updateItem keeps the message and
 * rebuilds the label text. A tap on the label reports the kept message to the delegate. The
 * delegate is held weakly, so once the owner is collected, taps are dropped. Pin events take their
 * whole text from ZMessagePinManager. Every other type fills a per-type format string with the
 * actor's name and the message text.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.EventUserHelper
import com.zalrebex.project.screens.sms.ZMessagePinManager
import java.lang.ref.WeakReference
import res.ColorRes
import res.StringRes

/** An event line of a chat (a group change, a deleted message, a pin, a gift), centred under its day header. */
class EventItem(context: Context) : LinearLayout(context) {
    /**
     * Null until sectionNameByDate is read; after that it holds the header already added at index
     * 0.
     */
    var _sectionNameByDate: TextView? = null
    var delegate: WeakReference<EventItemDelegate>? = null
    private var message: ZangiMessage? = null
    private val textView = TextView(context)

    val sectionNameByDate: TextView
        get() = _sectionNameByDate ?: TextView(context).also {
            it.gravity = Gravity.CENTER
            it.setTextColor(ContextCompat.getColor(context, ColorRes.conversation_section_date_color))
            it.setPadding(0, getDp(8), 0, getDp(8))
            _sectionNameByDate = it
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        textView.setTextColor(ContextCompat.getColor(context, ColorRes.conversation_event_text_color))
        textView.setPadding(getDp(12), getDp(4), getDp(12), getDp(4))
        textView.background = GradientDrawable().apply {
            cornerRadius = getDp(10).toFloat()
            setColor(ContextCompat.getColor(context, ColorRes.conversation_event_background))
        }
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = getDp(4) })
        // Does nothing before the first updateItem, or after the delegate has been collected.
        textView.setOnClickListener { message?.let { delegate?.get()?.eventItemClicked(it) } }
    }

    fun updateItem(message: ZangiMessage) {
        this.message = message
        textView.text = text(message)
    }

    /** The line for the event, naming who did it ("You" for the user). */
    private fun text(message: ZangiMessage): String {
        // A null pin text shows as an empty label.
        if (message.messageType == MessageType.pin) return ZMessagePinManager.getPinDisplayMessage(message) ?: ""
        val user = EventUserHelper(message)
        // The user's own events use the "you" string instead of a display name.
        val who = if (user.isUserMe) context.getString(StringRes.you) else user.userDisplayName
        val format = when (message.messageType) {
            MessageType.delete -> StringRes.conversation_event_deleted
            MessageType.group_create -> StringRes.conversation_event_group_created
            MessageType.join -> StringRes.conversation_event_joined
            MessageType.leave -> StringRes.conversation_event_left
            MessageType.changename -> StringRes.conversation_event_renamed
            MessageType.change_avatar -> StringRes.conversation_event_avatar
            MessageType.kick -> StringRes.conversation_event_removed
            MessageType.group_delete -> StringRes.conversation_event_group_deleted
            else -> StringRes.conversation_event_gift
        }
        // Every format gets two arguments, the actor and then msg (empty when null). A format that
        // uses only the first ignores the second, which String.format allows.
        return context.getString(format, who, message.msg ?: "")
    }
}
