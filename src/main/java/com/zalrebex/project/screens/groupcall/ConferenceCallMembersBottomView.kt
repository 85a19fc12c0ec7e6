/*
 * A FrameLayout that hosts a horizontal, 100 dp high RecyclerView of call members. The init block
 * builds the list and gives it a new adapter, and the membersAdapter setter attaches any adapter
 * assigned later to the list.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.recyclerview.ZConferenceCallMembersBottomRecyclerView
import java.lang.ref.WeakReference
import resources.IdRes

class ConferenceCallMembersBottomView(ctx: Context, private val isRtl: Boolean, private val isVideoEnable: Boolean, private val size: Int):
    FrameLayout(ctx) {

    var membersRecyclerView : RecyclerView? = null
    var membersAdapter: ConferenceCallMembersBottomAdapter? = null
        set(value) {
            field = value
            membersRecyclerView?.adapter = value
        }
    var delegate: WeakReference<IConferenceCallService>? = null

    init {
        createRecyclerView()
    }

    private fun createRecyclerView() {
        membersRecyclerView = ZConferenceCallMembersBottomRecyclerView(context).apply {
            id = IdRes.members_recycler_id
        }
        // The RecyclerView is created first, so this assignment's setter finds it and attaches the
        // adapter.
        membersAdapter = ConferenceCallMembersBottomAdapter()
        membersRecyclerView?.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, getDp(100))
        membersRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        addView(membersRecyclerView)
    }
}
