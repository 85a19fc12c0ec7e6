/*
 * Draws the bar over a chat that shows one pinned message: a blue counter line on top and one line
 * of the message's text below, in a box of fixed HEIGHT laid out for a FrameLayout parent. The
 * chat sets the counter with setCount and the text with setContentString. configureView then swaps
 * the text for the file name or the photo label when the message has no text, so it has to run
 * after setContentString, which would otherwise overwrite it.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.ZangiMessage
import res.ColorRes
import res.StringRes

/** The bar over a chat that shows one of its pinned messages: "Pinned message 2 of 3" and its text. */
class ZMessagePinTopView(context: Context) : LinearLayout(context) {
    private val countView = TextView(context)
    private val contentView = TextView(context)
    private var currentPosition = 0

    init {
        orientation = VERTICAL
        setPadding(getDp(16), getDp(6), getDp(16), getDp(6))
        setBackgroundColor(ContextCompat.getColor(context, ColorRes.background_color))
        // The height is always HEIGHT, and the params are FrameLayout's, so the bar expects a
        // FrameLayout parent.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, HEIGHT)
        countView.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // One line cut with an ellipsis at the end, so a long message does not grow the bar past
        // HEIGHT.
        contentView.maxLines = 1
        contentView.ellipsize = TextUtils.TruncateAt.END
        addView(countView)
        addView(contentView)
    }

    /** size pinned messages, the one at position (from 0) shown. */
    fun setCount(size: Int, position: Int) {
        // Example: size 3 and position 1 pass 2 and 3 to the counter string ("2 of 3"). A size of
        // 1 or less shows the plain pinned label, and position is ignored.
        countView.text = if (size > 1) context.getString(StringRes.conversation_pinned_count, position + 1, size)
            else context.getString(StringRes.conversation_pinned)
    }

    fun setContentString(text: String) {
        contentView.text = text
    }

    fun setCurrentPosition(position: Int) {
        currentPosition = position
    }

    /** A pinned message without text shows what kind it is. */
    fun configureView(message: ZangiMessage) {
        // A message with text keeps whatever setContentString put here. With a null or empty msg
        // the file name shows, or the photo label when there is no file name.
        if (message.msg.isNullOrEmpty()) contentView.text = message.fileName ?: context.getString(StringRes.conversation_photo)
    }

    companion object {
        /**
         * Worked out once, from getDp(48), when the companion is first used.
         */
        val HEIGHT = getDp(48)
    }
}
