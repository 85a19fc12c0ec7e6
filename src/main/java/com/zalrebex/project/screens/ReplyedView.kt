package com.zalrebex.project.screens

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import res.ColorRes
import res.StringRes

/** The quote of the message a reply answers: who wrote it and its text, above the reply's text. */
class ReplyedView(context: Context) : LinearLayout(context) {
    private val nameView = TextView(context)
    private val textView = TextView(context)

    /** The stored id of the quoted message, or -1 when it is not stored. */
    var rel: Long = -1
        private set

    init {
        orientation = VERTICAL
        setPadding(getDp(8), getDp(4), getDp(8), getDp(4))
        setBackgroundColor(ContextCompat.getColor(context, ColorRes.conversation_reply_background))
        nameView.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        for (line in listOf(nameView, textView)) {
            line.maxLines = 1
            line.ellipsize = TextUtils.TruncateAt.END
            addView(line)
        }
    }

    /** Shows the message that message (a reply) names in rel; hidden when it names none. */
    fun configure(message: ZangiMessage) {
        val quoted = message.rel?.let { StorageService.getMessageById(it) }
        visibility = if (quoted == null) View.GONE else View.VISIBLE
        rel = quoted?.id ?: -1
        quoted ?: return
        nameView.text = if (quoted.isIncoming) ContactNumber.getNumberName(quoted.from, quoted.email) else context.getString(StringRes.you)
        textView.text = quoted.msg ?: quoted.fileName ?: ""
    }

    /** The width the quote needs, padding included. */
    fun getReplyWidth(): Int =
        maxOf(nameView.paint.measureText(nameView.text.toString()), textView.paint.measureText(textView.text.toString())).toInt() +
            paddingLeft + paddingRight
}
