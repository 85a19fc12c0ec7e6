/*
 * Shows a horizontal list of name items and keeps at most one of them selected. Selection lives in
 * two places, the isItemSelected flag on each model and selectedItemPosition, and both are updated
 * together. A click first moves the selection, then passes the clicked model to the delegate. View
 * refreshes are posted with mainThread, so the callers' thread doesn't matter.
 */
package com.zalrebex.project.screens.gifs

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ViewHolder
import java.lang.ref.WeakReference

class GifChooseByNameAdapter(val list: ArrayList<GifChooseByNameModel>): RecyclerView.Adapter<ViewHolder>() {

    /**
     * Held weakly so the adapter does not keep the delegate alive; if it is null or cleared,
     * clicks only change the selection.
     */
    var delegate: WeakReference<GifChooseByNameAdapterDelegate>? = null
    /**
     * -1 means nothing is selected, and resetSelection returns early on it.
     */
    private var selectedItemPosition: Int = -1

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder.itemView as GifChooseByNameItem) {
            configure(list[position])
            // The listener keeps the position given at bind time, not the holder's current
            // position.
            setOnClickListener {
                onItemClick(position)
                // This runs even when the item was already selected and onItemClick returned
                // without changes.
                delegate?.get()?.onGifChooseNameItemClick(list[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = GifChooseByNameItem(context)
        return ViewHolder(view)
    }

    fun resetSelection() {
        val position = selectedItemPosition
        if (position == -1) return
        // The flag is cleared before the refresh so that the rebound view reads the unselected
        // state.
        list[position].isItemSelected = false
        mainThread {
            notifyItemChanged(position)
        }
        selectedItemPosition = -1
    }

    // Moves the selection to the clicked item; clicking the selected item again does nothing.
    private fun onItemClick(position: Int) {
        // Example: if item 2 is selected and item 5 is clicked, index 2 is cleared and index 5 is
        // set. Clicking item 2 again returns at index 2 before anything changes.
        for (it in 0 until itemCount) {
            if (list[it].isItemSelected) {
                if (position == it) return
                list[it].isItemSelected = false
                mainThread {
                    notifyItemChanged(it)
                }
            }
            if (position == it) {
                selectedItemPosition = it
                list[it].isItemSelected = true
                mainThread {
                    notifyItemChanged(it)
                }
            }
        }
    }
}
