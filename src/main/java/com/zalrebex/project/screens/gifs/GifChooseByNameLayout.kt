/*
 * Builds a horizontally scrolling row of name choices from the gif_choose_by_name_array string
 * resource. Each string becomes one GifChooseByNameModel for a GifChooseByNameAdapter. All setup
 * runs in init, so adapter exists as soon as the view is constructed and callers can set its
 * delegate. resetSelection only forwards to the adapter.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setHorizontalPaddings
import com.zalrebex.project.recyclerview.ZGifChooseByNameRecyclerView

class GifChooseByNameLayout @JvmOverloads constructor(context: Context, attr: AttributeSet? = null): FrameLayout(context, attr) {

    private var recyclerView: RecyclerView? = null
    var adapter: GifChooseByNameAdapter? = null

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        createRecyclerView()
    }

    private fun createDataSource(): ArrayList<GifChooseByNameModel> {
        val list = ArrayList<GifChooseByNameModel>()
        // One model per string, in resource order; an empty array gives an empty row.
        val items = context.resources.getStringArray(R.array.gif_choose_by_name_array)
        items.forEach {
            list.add(GifChooseByNameModel(it))
        }
        return list
    }

    private fun createRecyclerView() {
        val list = createDataSource()
        adapter = GifChooseByNameAdapter(list)
        recyclerView = ZGifChooseByNameRecyclerView(context).apply {
            id = R.id.gif_choose_by_name_recycler_id
        }
        recyclerView?.apply {
            // 6dp of side padding together with clipToPadding = false lets items scroll through
            // the padded edges instead of being cut off there.
            this.setHorizontalPaddings(6.getDp())
        }
        recyclerView?.clipToPadding = false
        recyclerView?.layoutParams = LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Horizontal and not reversed, so the first string in the array is shown at the start.
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // This is the same instance exposed through the public adapter field, so a delegate set
        // there gets the item clicks.
        recyclerView?.adapter = adapter
        addView(recyclerView)
    }

    fun resetSelection() {
        adapter?.resetSelection()
    }
}
