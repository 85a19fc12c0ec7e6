package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.text.TextPaint
import com.zalrebex.project.core.getSp
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.screens.utils.setCentredSpan
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.regex.Pattern

/**
 * Works out, off the main thread, what a chat's text bubbles need: each text's width and whether
 * it has emoji (its message info, which the delegate stores), and the emoji text made once
 * (mSmileysMap). It shares the list's items.
 */
class ConversationAdapterHelper(private val context: Context) {

    /** What the helper asks of the chat's list. */
    interface AdapterHelperDelegate {
        fun notifyAdapter()

        fun notifyAdapterByPosition(position: Int)

        fun notifyAdapterRemovedByPosition(position: Int)

        fun updateOrAddZangiMessageInfo(message: ZangiMessage)

        fun showTransparentLayer(b: Boolean)
    }

    var items: List<ZangiMessage> = ArrayList()
    var delegate: WeakReference<AdapterHelperDelegate>? = null

    /** The message searched for, whose bubble is marked. */
    var currentSearchedMessageId: Long = -1

    /** Each text message's width in pixels, by msgId. */
    val dynamicWidthMap: MutableMap<String, Float> = Collections.synchronizedMap(HashMap())

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = getSp(16f) }

    /** For a text message not worked out yet: its width, its emoji text, and its info when it has none. */
    fun calculateEmojiWidthIfNeeded(message: ZangiMessage) {
        val msgId = message.msgId ?: return
        if (message.messageType != MessageType.text || dynamicWidthMap.containsKey(msgId)) return
        val text = message.msg.orEmpty()
        val width = text.lines().maxOfOrNull { paint.measureText(it) } ?: 0f
        dynamicWidthMap[msgId] = width
        val html = StringBuilder()
        val hasSmile = SmileGetterItem.parseEmojisResult(text, html)
        if (hasSmile) {
            val spanned = Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY, SmileGetterItem(context.resources, false), null)
            setCentredSpan(spanned.length, spanned)
            mSmileysMap!![msgId] = spanned
        }
        if (message.zangiMessageInfo == null) {
            message.zangiMessageInfo = ZangiMessageInfo().apply {
                this.msgId = msgId
                this.hasSmile = if (hasSmile) 1 else 0
                this.width = width
                lWidth = width
            }
            delegate?.get()?.updateOrAddZangiMessageInfo(message)
        }
    }

    companion object {
        /** Each emoji text worked out, by msgId. */
        @JvmField
        var mSmileysMap: MutableMap<String?, CharSequence>? = Collections.synchronizedMap(HashMap())

        /** An e-mail address in a text. */
        @JvmField
        val emailPattern: Pattern = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}")
    }
}
