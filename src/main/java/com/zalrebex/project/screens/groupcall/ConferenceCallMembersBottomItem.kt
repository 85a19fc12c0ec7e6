/*
 * Draws one member of a group call as a tile of the size the list gives it: a centred column with
 * the avatar above a one-line name. configItem fills the tile from a member preview. It loads the
 * avatar by the member's full number and takes the shown name from the profile kept for that
 * number.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.Conference.ConferenceMemberMuteState
import com.zalrebex.project.core.Conference.ConferenceMemberPreview
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AvatarImageView
import java.lang.ref.WeakReference
import resources.StringRes

/** A member's tile in the group call's strip, width by height: the avatar and name, and the mute mark. */
class ConferenceCallMembersBottomItem(context: Context, width: Int, height: Int) : MembersViewRecyclerItemView(context) {
    private val avatar = AvatarImageView(context)
    private val name = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 11f
        maxLines = 1
        gravity = Gravity.CENTER
    }

    init {
        layoutParams = RecyclerView.LayoutParams(width, height)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The avatar is 40dp square whatever the tile's size, and the centred column fills the
            // whole tile.
            addView(avatar, LinearLayout.LayoutParams(getDp(40), getDp(40)))
            addView(name)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Shows the member at position of itemCount. */
    fun configItem(itemCount: Int, position: Int, member: ConferenceMemberPreview, delegate: WeakReference<IConferenceCallService>?) {
        val number = member.fullNumber
        avatar.loadAvatar(number)
        val shown = ZangiProfileServiceImpl.setNameByProfile(ZangiProfileServiceImpl.getInstance().getUserProfile(number), number)
        // A muted member's line reads the shown name, then " · " and the mute label; other members
        // show the name alone.
        name.text = if (member.memberMuteState == ConferenceMemberMuteState.memberMute) shown + " · " + context.getString(StringRes.mute_button) else shown
        // The tile's accessibility description is the same text, so a screen reader also announces
        // the mute mark.
        contentDescription = name.text
    }
}
