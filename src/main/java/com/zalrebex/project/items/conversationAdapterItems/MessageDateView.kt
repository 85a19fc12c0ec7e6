/*
 * Shows a message's time in the short local format and, for outgoing messages, a status icon at
 * its end together with that status's spoken name. textWidthPaint and textHeightPaint give the
 * size a bubble lays it out at. VoiceItem measures it to at most that width and to exactly that
 * height.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.ZangiMessage
import java.text.DateFormat
import java.util.Date
import res.ColorRes
import res.DrawableRes
import res.StringRes

/**
 * A bubble's time; an outgoing message's also shows its status (pending, sent, delivered, seen)
 * as an icon after it, which it names for accessibility.
 */
class MessageDateView(context: Context) : TextView(context) {

    /** The width the time and its status icon take. */
    val textWidthPaint: Int
        get() = paint.measureText(text.toString()).toInt() + 1 +
            (compoundDrawablesRelative[2]?.let { it.intrinsicWidth + compoundDrawablePadding } ?: 0)

    /**
     * The taller of one text line and the end icon. A bubble that measures this view to exactly
     * this height therefore does not cut off an icon taller than the line.
     */
    val textHeightPaint: Int
        get() = maxOf(lineHeight, compoundDrawablesRelative[2]?.intrinsicHeight ?: 0)

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        setTextColor(ContextCompat.getColor(context, ColorRes.conversation_message_date_color))
        compoundDrawablePadding = getDp(3)
        // Removes the font's extra top and bottom spacing, so the view's height stays close to the
        // lineHeight that textHeightPaint uses.
        includeFontPadding = false
    }

    fun setMessage(message: ZangiMessage?) {
        // A null message leaves the text, icon and description of the last message shown.
        message ?: return
        text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.time))
        if (message.isIncoming) {
            // The view may have shown an outgoing message before, so its status icon and
            // description are cleared here.
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            contentDescription = null
            return
        }
        // Any status other than these three shows as pending. For example, delivery gives the
        // delivered icon and its name.
        val (icon, name) = when (message.status) {
            MessageStatus.seen -> DrawableRes.ic_message_status_seen to StringRes.message_status_seen
            MessageStatus.delivery -> DrawableRes.ic_message_status_delivered to StringRes.message_status_delivered
            MessageStatus.sent -> DrawableRes.ic_message_status_sent to StringRes.message_status_sent
            else -> DrawableRes.ic_message_status_pending to StringRes.message_status_pending
        }
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0)
        contentDescription = context.getString(name)
    }
}
