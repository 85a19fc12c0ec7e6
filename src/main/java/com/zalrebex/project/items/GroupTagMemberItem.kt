/*
 * Draws one group member row: an avatar on the left, the member's name to its right, and a divider
 * under the name unless the row is last. The child views are created in init, and configure fills
 * them for each member. onMeasure sizes the avatar to a fixed square and bounds the name to the
 * width right of it. onLayout then places both from the same rect helpers, centering each
 * vertically in the row.
 */
package com.zalrebex.project.items

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.utils.AvatarImageView
import res.ColorRes
import res.DrawableRes

class GroupTagMemberItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    var avatarImageView: AvatarImageView? = null
    var nameTextView: TextView? = null
    var position: Int = 0
    var isLast: Boolean = false

    private val LINE_WIDTH = getDp(0.02f)
    private val AVATAR_SIZE = getDp(42)
    var linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setBackgroundResource(DrawableRes.group_tag_item_background_dr)

        linePaint.strokeWidth = LINE_WIDTH
        linePaint.color = ContextCompat.getColor(context, ColorRes.group_tag_item_divider_color)

        createAvatarImageView()
        createNameTextView()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context).apply {
            setDefaultImageResId(DrawableRes.ic_default_contact_avatar)
        }
        addView(avatarImageView)
    }

    private fun createNameTextView() {
        nameTextView = TextView(context).apply { setTextColor(ContextCompat.getColor(context, ColorRes.color_black)) }
        addView(nameTextView)
    }

    /**
     * A fixed 42 dp square 16 dp from the left, centered vertically. It reads height, so it is
     * right only once this view has a size.
     */
    private fun getAvatarImageViewRect() = Rect().apply {
        left = getDp(16)
        top = (height - AVATAR_SIZE) / 2
        right = left + AVATAR_SIZE
        bottom = top + AVATAR_SIZE
    }

    private fun getNameTextViewRect() = Rect().apply {
        // Reads the avatar's laid-out right edge, so onLayout must place the avatar before this
        // rect is computed.
        left = (avatarImageView?.right ?: 0) + getDp(16)
        top = (height - (nameTextView?.height ?: 0)) / 2
        right = left + (nameTextView?.width ?: 0)
        bottom = top + (nameTextView?.height ?: 0)
    }

    fun configure(member: GroupMember, position: Int, color: Int, isLast: Boolean = false) {
        this.position = position
        this.isLast = isLast

        nameTextView?.setTextColor(color)
        nameTextView?.text = member.displayName.toString()

        // Prefers the full phone number as the avatar key and falls back to the member JID when it
        // is null.
        if (member.contactNumber?.fullNumber != null) {
            avatarImageView?.loadAvatar(member.contactNumber?.fullNumber, false)
        } else avatarImageView?.loadAvatar(member.memberJid, false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isLast) return

        canvas.save()
        // The divider starts at the name's left edge and sits LINE_WIDTH above the bottom. It is
        // skipped for the last row.
        canvas.drawLine(nameTextView?.left?.toFloat() ?: 0f, height - LINE_WIDTH, width.toFloat(), height - LINE_WIDTH, linePaint)
        canvas.restore()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Children are placed after super, so these rects override what FrameLayout's own layout
        // set.
        getAvatarImageViewRect().apply { avatarImageView?.layout(this.left, this.top, this.right, this.bottom) }

        getNameTextViewRect().apply { nameTextView?.layout(this.left, this.top, this.right, this.bottom) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val avatarRect = getAvatarImageViewRect().apply { avatarImageView?.measure(width(), height()) }

        // The name may take the row's width right of the avatar, wrapping when it is longer.
        val nameLeft = avatarRect.right + getDp(16)
        // maxOf keeps the spec non-negative when the row is narrower than the avatar column.
        nameTextView?.measure(MeasureSpec.makeMeasureSpec(maxOf(0, measuredWidth - nameLeft), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST))
    }
}
