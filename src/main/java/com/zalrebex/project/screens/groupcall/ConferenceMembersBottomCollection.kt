/*
 * A FrameLayout that builds, in its constructor, a full-width horizontal RecyclerView of
 * conference call members and adds it as its only child. The adapter setter passes each new
 * adapter to that list.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.recyclerview.ZConferenceCallMembersBottomRecyclerView
import resources.IdRes
import java.lang.ref.WeakReference

class ConferenceMembersBottomCollection(context: Context, private val isRtl: Boolean, private val isVideoEnable: Boolean, private val size: Int): FrameLayout(context) {

    var membersRecyclerView: RecyclerView? = null
    var membersAdapter: ConferenceCallMembersBottomAdapter? = null
        set(value) {
            field = value
            membersRecyclerView?.adapter = field
        }

    var delegate: WeakReference<IConferenceCallService>? = null

    init {
        createRecyclerView()
    }

    private fun createRecyclerView() {
        membersRecyclerView = ZConferenceCallMembersBottomRecyclerView(context)
        // Created after the RecyclerView exists, so the setter attaches it to the list.
        membersAdapter = ConferenceCallMembersBottomAdapter()
        membersRecyclerView?.id = IdRes.members_bottom_recycler_id
        // Adds 8dp to the left and right padding. With clipToPadding off below, items scroll
        // through this padding instead of being cut at its edge.
        membersRecyclerView?.setPadding(membersRecyclerView!!.paddingLeft + getDp(8), membersRecyclerView!!.paddingTop, membersRecyclerView!!.paddingRight + getDp(8), membersRecyclerView!!.paddingBottom)
        membersRecyclerView?.clipChildren = false
        membersRecyclerView?.clipToPadding = false
        val frameLayoutLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        membersRecyclerView?.layoutParams = frameLayoutLayoutParams

        // The false flag keeps the item order unreversed, so the first member is laid out at the
        // start edge.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        membersRecyclerView?.layoutManager = layoutManager

        this.addView(membersRecyclerView)
    }
}
