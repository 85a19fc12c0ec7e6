/*
 * Builds a rounded card showing a large avatar, a bold name title, a divider and a row of four
 * icon buttons, and binds it to a conversation or contact. Init builds a vertical column first and
 * adds the avatar, divider and buttons into it, while the title sits on the outer FrameLayout
 * above that column. configure sends data to the avatar loader and the title. The avatar and
 * button clicks go to static ZChatAvatarMenuController calls. onMeasure sizes the background
 * rectangle that dispatchDraw paints under the children.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setDefaultSelectableBackground
import com.zalrebex.project.core.setPaddings
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.items.conversationAdapterItems.ZChatAvatarMenuController

import res.ColorRes
import res.DrawableRes

class ZChatAvatarMenuContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    companion object {
        /**
         * Both sizes come from one constant, so the card is exactly as wide as its avatar.
         */
        val AVATAR_SIZE = AvatarManager.CONTACT_AVATAR_SIZE_CHAT_MENU_BIG
        val WIDTH = AvatarManager.CONTACT_AVATAR_SIZE_CHAT_MENU_BIG
    }

    private var avatarImageView: AvatarImageView? = null
    private var contactNameTextView: TextView? = null
    private var container: LinearLayout? = null
    var buttonsContainer: LinearLayout? = null
    var chatButton: ImageView? = null
    var callButton: ImageView? = null
    var videoButton: ImageView? = null
    var infoButton: ImageView? = null
    private val bgCornerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Corner radius in pixels, 4dp by default, read on every draw, so a new value shows on the
     * next redraw.
     */
    var radius: Float = getDp(4f)
    private var bgCornerRectF = RectF()

    /**
     * Picks the avatar source in order. With no conversation it uses the contact's ppUriSuffix.
     * For an ordinary conversation it uses the first linked contact's identifire, or the
     * conversation JID with its group flag. A system message gets a bundled icon bitmap. The click
     * listener captures the conversation passed here, which may be null.
     */
    private fun configureAvatarImageView(conversation: Conversation?, contact: Contact?) {
        avatarImageView?.setOnClickListener {
            ZChatAvatarMenuController.onAvatarClick(conversation)
        }
        if (conversation == null) {
            avatarImageView?.loadAvatarNotCropped(contact?.ppUriSuffix, false)
            return
        }
        if (!conversation.isSystemMessage) {
            var contactIdentifire: String? = null
            // This is zero when contactNumber or its contacts list is null, so get(0) runs only
            // when there is at least one contact.
            val size = conversation.contactNumber?.contacts?.size ?: 0
            if (size > 0) {
                contactIdentifire = conversation.contactNumber?.contacts?.get(0)?.identifire
            }
            // A blank identifire counts as absent and falls through to the JID path.
            if (contactIdentifire != null && contactIdentifire != "") {
                avatarImageView?.loadAvatarNotCropped(contactIdentifire)
            } else avatarImageView?.loadAvatarNotCropped(conversation.conversationJid, conversation.isGroup)
        } else {
            avatarImageView?.setBackgroundResource(0)
            val bitmap = BitmapFactory.decodeResource(context.resources, DrawableRes.zangi_icon)
            avatarImageView?.setBitmapToView(bitmap)
        }
    }

    /**
     * The column must exist before the avatar, divider and buttons are built, because they are
     * added through container?.addView and would silently be left out otherwise. The title is a
     * later FrameLayout child, so it draws over the column.
     */
    init {
        bgCornerPaint.color = ContextCompat.getColor(context, ColorRes.background_color)
        isClickable = true
        createContainer()
        createAvatarImageView()
        createContactNameTextView()
        createDividerView()
        createButtonsContainer()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        avatarImageView?.setAvatarSizeType(AvatarSizeType.CHAT_MENU_BIG)
        avatarImageView?.setDefaultImageResId(DrawableRes.chat_default_avatar)
        val layoutParams = LayoutParams(AVATAR_SIZE, AVATAR_SIZE)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        avatarImageView?.layoutParams = layoutParams
        container?.addView(avatarImageView)
    }

    private fun createButtonsContainer() {
        buttonsContainer = LinearLayout(context)

        // p is still the view's own params object, so the margins set after assignment still take
        // effect.
        val p = LinearLayout.LayoutParams(-1, -2)
        buttonsContainer?.layoutParams = p
        val margin = getDp(5)
        p.setMargins(margin, margin, margin, margin)
        buttonsContainer?.orientation = LinearLayout.HORIZONTAL
        container?.addView(buttonsContainer)

        // Each call appends to buttonsContainer, so the buttons run left to right as chat, call,
        // video, info.
        chatButton = createImageView(DrawableRes.ic_menu_chat_btn_icon)
        callButton = createImageView(DrawableRes.ic_menu_call_btn_icon)
        videoButton = createImageView(DrawableRes.ic_menu_video_btn_icon)
        infoButton = createImageView(DrawableRes.ic_menu_info_btn_icon)

        chatButton?.setOnClickListener{
            ZChatAvatarMenuController.onChatButtonClick()
        }
        callButton?.setOnClickListener{
            ZChatAvatarMenuController.onCallButtonClick()
        }
        videoButton?.setOnClickListener{
            ZChatAvatarMenuController.onVideoButtonClick()
        }
        infoButton?.setOnClickListener{
            ZChatAvatarMenuController.onInfoButtonClick()
        }

    }

    private fun createContactNameTextView() {
        contactNameTextView = TextView(context)
        contactNameTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        contactNameTextView?.typeface = Typeface.DEFAULT_BOLD
        // It is added to the outer FrameLayout rather than the column, so it spans the full width
        // at the top edge, over the avatar.
        contactNameTextView?.layoutParams = LayoutParams(-1, -2)
        contactNameTextView?.setPaddings(getDp(8))
        contactNameTextView?.setTextColor(ContextCompat.getColor(context, ColorRes.white))
        contactNameTextView?.background = ContextCompat.getDrawable(context, DrawableRes.chat_menu_title_bg)
        addView(contactNameTextView)
    }

    private fun createContainer() {
        container = LinearLayout(context)
        container?.layoutParams = LayoutParams(-1, -2)
        container?.orientation = LinearLayout.VERTICAL

        addView(container)
    }

    private fun createDividerView(): View {
        val view = View(context)
        container?.addView(view)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(2))
        layoutParams.setMargins(0, 0, 0, getDp(4))
        view.layoutParams = layoutParams
        view.setBackgroundColor(ContextCompat.getColor(view.context, ColorRes.contact_info_divider_color))
        return view
    }

    /**
     * The title prefers the conversation name and falls back to the contact's name. If both are
     * null, the text is cleared.
     */
    fun configure(conversation: Conversation?, contact: Contact?) {
        configureAvatarImageView(conversation, contact)
        val title = conversation?.name ?: contact?.contactName
        contactNameTextView?.text = title
    }

    /**
     * Each icon asks for 30dp square with weight 1, so the row's spare width is split equally. For
     * example, four icons in a 200dp row leave 80dp, making each 30 + 20 = 50dp wide.
     */
    fun createImageView(resId: Int): ImageView{
        val iv = ImageView(context)

        val linearLayoutParams = LinearLayout.LayoutParams(getDp(30), getDp(30))
        linearLayoutParams.weight = 1f
        linearLayoutParams.gravity = Gravity.CENTER
        iv.layoutParams = linearLayoutParams
        iv.setPaddings(getDp(3))
        iv.setImageResource(resId)
        iv.setDefaultSelectableBackground()
        buttonsContainer?.addView(iv)
        return iv
    }


    // Rounded background is drawn before the children
    override fun dispatchDraw(canvas: Canvas) {
        canvas.drawRoundRect(bgCornerRectF, radius, radius, bgCornerPaint)
        super.dispatchDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The rect tracks the full measured size, so the rounded fill always covers the whole
        // view. For example, 120 x 180 px gives (0,0)-(120,180).
        bgCornerRectF.left = 0f
        bgCornerRectF.right = measuredWidth.toFloat()
        bgCornerRectF.top = 0f
        bgCornerRectF.bottom = measuredHeight.toFloat()
    }

    /**
     * A disabled button is dimmed to 60% opacity and stops taking clicks. A null button is
     * ignored.
     */
    fun setEnableButton(button: ImageView?, enable: Boolean){
        if (enable){
            button?.isEnabled = true
            button?.alpha = 1f
        }
        else{
            button?.isEnabled = false
           button?.alpha = 0.6f
        }
    }

}
