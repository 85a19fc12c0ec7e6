package com.zalrebex.project.screens.sms.search.simplesearchview.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.utils.Log

/**
 * A vertical list layout for lists whose data changes from other threads: a layout pass that finds
 * the adapter's count changed under it is dropped (the change's own notification lays it out again)
 * instead of ending the app.
 */
class ZWrapContentLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("ZWrapContentLinearLayoutManager", "inconsistent list: " + e.message)
        }
    }
}
