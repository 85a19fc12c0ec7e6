/*
 * Builds a call-history row in code. It lays out an avatar, then a text column with the name line
 * (name plus premium mark) above the call count, then the date, the call button and a hidden Join
 * block. The views are handed out through getters so an adapter can fill them. The row itself only
 * decides whether the premium mark shows and whether the row is highlighted. The highlight needs
 * both selection mode and a selected row, and leaving selection mode clears the selection.
 */
package com.zalrebex.project.screens.recent

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.AvatarImageView

/**
 * A row of the call history: the party's avatar, name and premium mark, how the calls went (with
 * their count), when, and the call button, or Join for a group call that is still on.
 */
class RecentItemView(context: Context) : LinearLayout(context) {
    private val avatar = AvatarImageView(context)
    /**
     * One line only, so a long name is cut instead of making the row taller.
     */
    private val displayNumber = TextView(context).apply {
        textSize = 16f
        setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        maxLines = 1
    }
    private val premiumIcon = ImageView(context).apply {
        setImageResource(R.drawable.ic_premium_user_icon)
        visibility = View.GONE
    }
    private val callCount = TextView(context).apply {
        textSize = 13f
        // Leaves 4 dp between the count's text and any compound drawable a caller puts beside it.
        compoundDrawablePadding = getDp(4)
    }
    private val dateAndTime = TextView(context).apply { textSize = 12f }
    private val callButton = ImageView(context).apply {
        id = R.id.recent_call_button
        setImageResource(R.drawable.notifications_call_button)
        contentDescription = context.getString(R.string.titel_call)
    }
    /**
     * Starts GONE; the row never shows it itself, so whoever binds the row makes it visible for a
     * call that can be joined.
     */
    private val joinLayout = FrameLayout(context).apply {
        visibility = View.GONE
        addView(TextView(context).apply {
            setText(R.string.calls_join)
            setTextColor(Color.WHITE)
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            setPadding(getDp(12), getDp(6), getDp(12), getDp(6))
        })
    }
    /**
     * Read by setItemSelected: outside selection mode a selected row still gets no highlight.
     */
    private var selectedMode = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(avatar, LayoutParams(getDp(40), getDp(40)))
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(displayNumber)
                addView(premiumIcon, LayoutParams(getDp(16), getDp(16)).apply { marginStart = getDp(4) })
            })
            addView(callCount)
        }
        // Zero width with weight 1 gives the text column all the width the avatar, date and
        // buttons leave. A long name is then cut rather than pushing them off the row.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = getDp(12) })
        addView(dateAndTime)
        addView(callButton, LayoutParams(getDp(32), getDp(32)).apply { marginStart = getDp(12) })
        addView(joinLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = getDp(12) })
    }

    fun getTvDisplayNumber(): TextView = displayNumber
    fun getTvRecentCallCount(): TextView = callCount
    fun getTvRecentDateAndTime(): TextView = dateAndTime
    fun getRecentCallButton(): ImageView = callButton
    fun getAvatarImg(): AvatarImageView = avatar
    fun getJoinLayout(): FrameLayout = joinLayout

    /** While rows are being selected, a row's tap selects it. */
    fun setInSelectedMode(inSelectedMode: Boolean) {
        selectedMode = inSelectedMode
        // Leaving selection mode also unselects the row and clears its colour; entering it keeps
        // the current selection state.
        if (!inSelectedMode) setItemSelected(false)
    }

    fun setItemSelected(selected: Boolean) {
        isSelected = selected
        // isSelected is set either way, but the colour needs both flags. For example,
        // setItemSelected(true) while selectedMode is false leaves the background transparent.
        setBackgroundColor(if (selected && selectedMode) ContextCompat.getColor(context, R.color.search_view_text_color) else Color.TRANSPARENT)
    }

    /** The premium mark beside the name, for a party that has premium. */
    fun configurePremiumUserIconIfNeeded(isPremiumUser: Boolean, callerDisplayNumber: String?) {
        // Both conditions must hold: a premium user whose number is null or empty gets no mark.
        premiumIcon.visibility = if (isPremiumUser && !callerDisplayNumber.isNullOrEmpty()) View.VISIBLE else View.GONE
    }
}
