package com.zalrebex.project.items.conversationAdapterItems

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.removeFromSuperview
import com.zalrebex.project.screens.ConversationManager
import java.lang.ref.WeakReference
import res.ColorRes

/**
 * The reactions bar over the one selected message of a group chat: a tapped reaction goes to the
 * open chat's list (onReactionMenuButtonClick) for the message.
 */
object ZReactionMenuManager {
    val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

    /** The message the bar was shown for last; it stays for the reaction sent after the bar closes. */
    var message: ZangiMessage? = null

    /** Set while the emoji keyboard is open to pick a reaction not in the bar. */
    var isWaitForEmojiFromChatSmileView = false

    /** A message is selected that takes no reactions (one-time media): no bar, but the selection stays. */
    var hasConversationSelectedItem = false

    private var bar: WeakReference<View>? = null

    fun show(message: ZangiMessage, anchor: View) {
        hide()
        this.message = message
        hasConversationSelectedItem = true
        val root = anchor.rootView as? ViewGroup ?: return
        val context = anchor.context
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER
        row.background = GradientDrawable().apply {
            cornerRadius = getDp(24).toFloat()
            setColor(ContextCompat.getColor(context, ColorRes.background_color))
        }
        row.elevation = getDp(6).toFloat()
        for (reaction in REACTIONS) {
            val button = TextView(context)
            button.text = reaction
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            button.setPadding(getDp(6), getDp(4), getDp(6), getDp(4))
            button.setOnClickListener {
                ConversationManager.conversationScreenRef?.get()?.conversationAdapter?.onReactionMenuButtonClick(reaction)
            }
            row.addView(button)
        }
        val xy = IntArray(2)
        anchor.getLocationOnScreen(xy)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.topMargin = maxOf(0, xy[1] - getDp(56))
        root.addView(row, params)
        bar = WeakReference(row)
    }

    fun hide() {
        bar?.get()?.removeFromSuperview()
        bar = null
        hasConversationSelectedItem = false
    }
}
