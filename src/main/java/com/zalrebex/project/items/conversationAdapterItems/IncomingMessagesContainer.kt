/*
 * Builds an empty frame for an incoming system message. Each view is created and given an id but
 * no content, so the views can be found by their IdRes ids. The order is: day header text, then a
 * RelativeLayout holding the avatar at its start and, beside it, a card area with an 8dp view and
 * a CardView with 12dp corners. The layout direction is fixed from isRtl at construction, so start
 * and end follow it.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.AvatarImageView
import res.IdRes

/**
 * The frame of an incoming system message: its day header, the sender's avatar and a card that
 * the message's own view is put in.
 */
class IncomingMessagesContainer(context: Context, isRtl: Boolean) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        layoutDirection = if (isRtl) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
        addView(TextView(context).apply {
            id = IdRes.incoming_messages_group_text
            gravity = Gravity.CENTER
            setPadding(0, getDp(8), 0, getDp(8))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val cloud = RelativeLayout(context).apply { id = IdRes.incoming_messages_cloud_layout }
        addView(cloud, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val avatar = AvatarImageView(context).apply { id = IdRes.incoming_messages_contact_avatar }
        // A 36dp avatar with an 8dp margin, at the start edge.
        cloud.addView(avatar, RelativeLayout.LayoutParams(getDp(36), getDp(36)).apply {
            addRule(RelativeLayout.ALIGN_PARENT_START)
            marginStart = getDp(8)
        })
        val card = RelativeLayout(context).apply { id = IdRes.incoming_messages_card_relative }
        cloud.addView(card, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            // END_OF finds the avatar by its id; if that id changes, the card loses its placement.
            addRule(RelativeLayout.END_OF, IdRes.incoming_messages_contact_avatar)
            marginStart = getDp(6)
            // The 48dp end margin keeps the card off the far edge.
            marginEnd = getDp(48)
        })
        // Neither child has position rules, so both sit at the card area's top-start. The
        // CardView, added later, draws over the small view.
        card.addView(View(context).apply { id = IdRes.incoming_messages_small_bubble }, RelativeLayout.LayoutParams(getDp(8), getDp(8)))
        card.addView(CardView(context).apply {
            id = IdRes.incoming_messages_main_card
            radius = getDp(12).toFloat()
        }, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
    }
}
