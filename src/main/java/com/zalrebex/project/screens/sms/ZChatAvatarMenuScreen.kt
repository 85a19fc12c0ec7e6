/*
 * Provides a full-screen backdrop that holds one ZChatAvatarMenuContainer card and places it
 * through margin properties. configure forwards data straight to the card. The size helpers return
 * values computed from constants, not from measuring.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation

import res.ColorRes

class ZChatAvatarMenuScreen @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var chatContainer: ZChatAvatarMenuContainer? = null

    /**
     * Each margin setter writes into the card's existing FrameLayout params in place. It changes
     * nothing if the card is null or has other params.
     */
    var containerLeftMargin: Int = 0
        set(value) {
            field = value
            (chatContainer?.layoutParams as? LayoutParams)?.leftMargin = value
        }

    /**
     * Once set, the start margin takes precedence over leftMargin when margins are resolved for
     * layout direction.
     */
    var containerStartMargin: Int = 0
        set(value) {
            field = value
            (chatContainer?.layoutParams as? LayoutParams)?.marginStart = value
        }

    var containerTopMargin: Int = 0
        set(value) {
            field = value
            (chatContainer?.layoutParams as? LayoutParams)?.topMargin = value
        }

    var containerBottomMargin: Int = 0
        set(value) {
            field = value
            (chatContainer?.layoutParams as? LayoutParams)?.bottomMargin = value
        }

    init {
        layoutParams = LayoutParams(-1, -1)
        setBackgroundColor(ContextCompat.getColor(context, ColorRes.selected_reaction_member_list_background_color))
        createMemberContainer()
    }

    private fun createMemberContainer() {
        chatContainer = ZChatAvatarMenuContainer(context)
        chatContainer?.alpha = 1f
        // The card is WIDTH pixels wide with wrapped height.
        val p = LayoutParams(ZChatAvatarMenuContainer.WIDTH, LayoutParams.WRAP_CONTENT)
        chatContainer?.layoutParams = p
        addView(chatContainer)
    }

    fun configure(conversation: Conversation?, contact: Contact?) {
        chatContainer?.configure(conversation, contact)
    }

    /**
     * Returns 45dp per entry in ZConversationOptionsMenuManager.list. For example, 4 entries give
     * 180dp.
     */
    fun getContainerHeight(): Int {
        return ZConversationOptionsMenuManager.list.size * getDp(45)
    }


    fun getContainerWidth(): Int {
        return ZChatAvatarMenuContainer.WIDTH
    }

}
