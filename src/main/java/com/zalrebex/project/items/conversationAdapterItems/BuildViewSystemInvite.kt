/*
 * Builds a vertical, text-only body for a system invite row in code. Each field is a TextView
 * added in declaration order, so the property order sets the on-screen order: name, message, link
 * description, invite button, thank text, date. The three middle views start GONE in init, and no
 * method here shows them. configureView fills the message, the time and the holder's avatar, while
 * updateItem sets the sender label and whether it shows. The two set separate views, so either can
 * run first.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import java.text.DateFormat
import java.util.Date
import res.ColorRes
import res.IdRes

/**
 * The body of a system message (an invite to move to a newer or older version of the app): who it
 * is from, its text and its time.
 */
class BuildViewSystemInvite(context: Context, helper: ConversationAdapterHelper) : LinearLayout(context) {
    /**
     * Each text(...) call adds its view as a child. These initializers run before init, in this
     * order, so reordering them reorders the screen.
     */
    private val contactName = text(IdRes.system_contact_name)
    private val incomingMessage = text(IdRes.system_incoming_message)
    private val linkDescription = text(IdRes.system_link_description)
    private val inviteButton = text(IdRes.system_invite_button)
    private val thankText = text(IdRes.system_thank_text_view)
    private val messageDate = text(IdRes.system_message_date)

    init {
        id = IdRes.system_message_container
        orientation = VERTICAL
        // 10dp of padding at the sides and 6dp at the top and bottom.
        setPadding(getDp(10), getDp(6), getDp(10), getDp(6))
        contactName.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        messageDate.setTextColor(ContextCompat.getColor(context, ColorRes.conversation_message_date_color))
        for (hidden in listOf(linkDescription, inviteButton, thankText)) hidden.visibility = View.GONE
    }

    /**
     * Creates a TextView with the given id and appends it last at wrap-content size, so it can be
     * found by that IdRes id.
     */
    private fun text(viewId: Int): TextView = TextView(context).also {
        it.id = viewId
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Fills the body with the message, its text highlighted where it matches searchKey. */
    fun configureView(message: ZangiMessage, searchKey: String?, position: Int, holder: ConversationAdapter.SystemInviteViewHolder,
                      listener: LinkMovementMethodClickListener, isUpgrade: Boolean) {
        // When highlightText gives null, the raw message text is shown unhighlighted.
        incomingMessage.text = ProjectUtils.highlightText(message.msg, searchKey) ?: message.msg
        // Date reads message.time as epoch milliseconds. The result is shown in the default
        // locale's short time style: hours and minutes, no date.
        messageDate.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.time))
        // The holder's avatar view is nullable; without one, no avatar is loaded.
        holder.avatarImage?.loadAvatar(message.from)
    }

    /** Shows the sender's name when the row starts its sender's run. */
    fun updateItem(message: ZangiMessage, holder: ConversationAdapter.SystemInviteViewHolder, position: Int, isUpgrade: Boolean, isShowContactName: Boolean) {
        contactName.visibility = if (isShowContactName) View.VISIBLE else View.GONE
        // The name text is refreshed on every call, even while the view is hidden.
        contactName.text = ContactNumber.getNumberName(message.from, message.email)
    }
}
