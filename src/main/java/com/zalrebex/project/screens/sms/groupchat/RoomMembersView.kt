/*
 * Hosts a single vertical RecyclerView for the members screen, inset 18dp on the left and right
 * and 100dp from the top; onMeasure sizes the list to that inset area and onLayout places it
 * there.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import resources.IdRes

class RoomMembersView(
    context: Context
) : ViewGroup(context) {

    var recyclerView = RecyclerView(context)
    private val leftRightMargin = getDp(18)
    private val topM = getDp(100)
    init {
        recyclerView.id = IdRes.room_members_recycler_id
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.isNestedScrollingEnabled = false
        addView(recyclerView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The bottom edge is the view's full height, which matches the height minus the top inset
        // given in onMeasure.
        recyclerView.layout(
            leftRightMargin,
            topM,
            measuredWidth - leftRightMargin,
            bottom - top
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Width is forced to the inset width while height keeps the parent's mode; both are
        // clamped at zero so a narrow or short parent never yields a negative size.
        recyclerView.measure(
            MeasureSpec.makeMeasureSpec(maxOf(0, width - 2 * leftRightMargin), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(maxOf(0, height - topM), MeasureSpec.getMode(heightMeasureSpec))
        )
        setMeasuredDimension(width, height)
    }

}
