package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.widget.FrameLayout

/** A member's tile of a group call. */
open class MembersViewRecyclerItemView(context: Context) : FrameLayout(context) {

    /** Told when a tile's buttons are tapped: remove, add, mute or unmute the member at position. */
    interface MembersViewRecyclerItemViewDelegate {
        fun cancelButtonClick(padding: Int)
        fun addButtonClick(position: Int)
        fun muteUnMuteButtonClick(position: Int, isMute: Boolean)
    }
}
