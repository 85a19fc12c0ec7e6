/*
 * Lays out one chat message in code. The view is a vertical container: child 0 is an optional day
 * header, and below it is a horizontal row with the avatar and the bubble. The bubble stacks the
 * sender name, the quoted reply and one content item. updateItem runs on each bind. It stores the
 * message, position and calculation, sets the side, avatar and name, and recolours the bubble. It
 * then gets or reuses the content item through itemFor and wires it before binding it by its
 * concrete class. The link listener is kept so an item created later receives it too.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationSelectionManager
import com.zalrebex.project.screens.ReplyedView
import com.zalrebex.project.utils.ConversationAdapterHelper
import java.lang.ref.WeakReference
import res.ColorRes

/**
 * One message row of a chat: the day header when the message starts a day, then the bubble on the
 * sender's side. An incoming group message shows its sender's avatar (on the last of a run) and
 * name (on the first); a reply shows the quoted message; the content is a text, picture or file
 * item (BaseItem).
 */
class ConversationItemView(
    context: Context,
    private val activity: WeakReference<Activity>?,
    private val isRtl: Boolean,
    private val helper: ConversationAdapterHelper,
    private val delegate: ConversationItemViewDelegate
) : LinearLayout(context) {

    var mSelectionManager: ConversationSelectionManager? = null
    /**
     * The last bound message. The avatar tap reads it, so a tap before the first updateItem does
     * nothing.
     */
    var message: ZangiMessage? = null
    var position = 0
    var calculationObj: MessageCalculation? = null
    /**
     * The content item now in the bubble; only itemFor replaces it.
     */
    var baseItem: BaseItem? = null
        private set
    /**
     * Null until sectionNameByDate is first read. After that it holds the header, so the header is
     * created and added only once.
     */
    var mSectionNameByDate: TextView? = null

    /** The day header, made the first time a row needs one. */
    val sectionNameByDate: TextView
        get() = mSectionNameByDate ?: TextView(context).also {
            it.gravity = Gravity.CENTER
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            it.setTextColor(ContextCompat.getColor(context, ColorRes.conversation_section_date_color))
            it.setPadding(0, getDp(8), 0, getDp(8))
            mSectionNameByDate = it
            // Index 0 puts the header above the row, which was added at index 0 earlier and now
            // moves to index 1.
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

    private var linkListener: LinkMovementMethodClickListener? = null
    private val row = LinearLayout(context)
    private val avatar = AvatarImageView(context)
    private val bubble = LinearLayout(context)
    private val nameView = TextView(context)
    private val replyView = ReplyedView(context)

    init {
        orientation = VERTICAL
        row.setPadding(getDp(8), getDp(2), getDp(8), getDp(2))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A 36dp square with a 6dp gap to the bubble. BOTTOM aligns it with the bubble's last line
        // when the bubble is tall.
        row.addView(avatar, LayoutParams(getDp(36), getDp(36)).apply { gravity = Gravity.BOTTOM; marginEnd = getDp(6) })
        avatar.setOnClickListener { message?.let { delegate.onAvatarTaped(it) } }
        bubble.orientation = VERTICAL
        row.addView(bubble, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        nameView.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        nameView.setPadding(getDp(8), getDp(4), getDp(8), 0)
        // The name goes first and the reply second; itemFor later appends the content item below
        // both.
        bubble.addView(nameView)
        bubble.addView(replyView)
        replyView.setOnClickListener { delegate.onReplyViewClick(replyView) }
    }

    fun setLinkMovementMethodClickListener(listener: LinkMovementMethodClickListener) {
        // The listener is stored for items created later and also given at once to the current
        // item, if there is one.
        linkListener = listener
        baseItem?.movementMethod?.listener = listener
    }

    /** Shows message at position; isAvatarVisible when it ends its sender's run. */
    fun updateItem(message: ZangiMessage, isAvatarVisible: Boolean, viewType: Int, position: Int, searchKey: String?, calculation: MessageCalculation?) {
        this.message = message
        this.position = position
        calculationObj = calculation
        val incoming = message.isIncoming
        // Either the open conversation or the message being a group is enough.
        val group = ConversationManager.currentConversation?.isGroup == true || message.isGroup
        row.gravity = if (incoming) Gravity.START else Gravity.END
        // Under RTL, START and END swap sides, so incoming bubbles sit on the right.
        row.layoutDirection = if (isRtl) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
        // GONE, used for outgoing and one-to-one messages, takes no space. INVISIBLE keeps the
        // 36dp slot so a sender's bubbles stay aligned. For example, in a run of three incoming
        // group messages, the first two get INVISIBLE and the last, with isAvatarVisible, gets
        // VISIBLE.
        avatar.visibility = when {
            !incoming || !group -> View.GONE
            isAvatarVisible -> View.VISIBLE
            else -> View.INVISIBLE
        }
        if (avatar.visibility == View.VISIBLE) avatar.loadAvatar(message.from)
        val showName = incoming && group && message.isFirstInGroup
        nameView.visibility = if (showName) View.VISIBLE else View.GONE
        // Falls back to the raw sender id when there is no calculation or sender name.
        if (showName) nameView.text = calculation?.senderName ?: message.from
        replyView.configure(message)
        // A new drawable is made on each bind, with 12dp corners and a colour chosen by direction.
        bubble.background = GradientDrawable().apply {
            cornerRadius = getDp(12).toFloat()
            setColor(ContextCompat.getColor(context, if (incoming) ColorRes.conversation_incoming_bubble else ColorRes.conversation_outgoing_bubble))
        }
        val item = itemFor(message)
        // These are set on every bind because a reused item may have served another row and
        // position before.
        item.delegate = delegate
        item.mActivity = activity
        item.movementMethod.listener = linkListener
        item.movementMethod.position = position
        when (item) {
            is TextItem -> {
                // Passes the width the name takes: its measured pixel width plus 16dp, matching
                // the name view's 8dp padding on each side. It is 0 when no name shows. For
                // example, if getDp(16) is 32px, a 90px-wide name gives 122.
                item.setContactNameWith(if (showName) nameView.paint.measureText(nameView.text.toString()).toInt() + getDp(16) else 0)
                item.updateItem(message, position, helper, false, searchKey, replyView)
            }
            is MediaItem -> item.updateItem(message, position)
            is FileItem -> item.updateItem(message, position)
            is VoiceItem -> item.updateItem(message, position)
        }
        // The item must measure again, because its size depends on the message just bound.
        item.requestLayout()
    }

    /** The content item for the message's kind, kept while the kind stays. */
    private fun itemFor(message: ZangiMessage): BaseItem {
        // Images, videos, stickers and locations go to MediaItem, voice to VoiceItem and files to
        // FileItem. Every other type becomes a TextItem.
        val kind: Class<out BaseItem> = when {
            message.isImageMessage || message.isVideoMessage || message.messageType == MessageType.sticker ||
                message.messageType == MessageType.location -> MediaItem::class.java
            message.messageType == MessageType.voice -> VoiceItem::class.java
            message.messageType == MessageType.file -> FileItem::class.java
            else -> TextItem::class.java
        }
        // The current item is reused only when its exact class matches; a subclass does not match.
        baseItem?.takeIf { it.javaClass == kind }?.let { return it }
        // The old item is removed before the new one is added, so the bubble holds only one
        // content item.
        baseItem?.let { bubble.removeView(it) }
        val item = when (kind) {
            MediaItem::class.java -> MediaItem(context)
            FileItem::class.java -> FileItem(context)
            VoiceItem::class.java -> VoiceItem(context)
            else -> TextItem(context)
        }
        bubble.addView(item, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        baseItem = item
        return item
    }

    fun setBgColor(color: Int) {
        // Colours the whole row, including the day header when present.
        setBackgroundColor(color)
    }

    /** Flashes the bubble of a message scrolled to; the message is marked while it runs. */
    fun createAnimationAlphaTopLayoutWithAnimation(message: ZangiMessage) {
        message.isStartCreatingTopLayoutAnimation = true
        // Alpha goes 1 to 0.3 and back to 1 over 800 ms, with the dip at the midpoint.
        ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0.3f, 1f).apply {
            duration = 800
            addListener(object : android.animation.AnimatorListenerAdapter() {
                // onAnimationEnd also runs after a cancel, so the flag is cleared in both cases.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    message.isStartCreatingTopLayoutAnimation = false
                }
            })
            start()
        }
    }
}
