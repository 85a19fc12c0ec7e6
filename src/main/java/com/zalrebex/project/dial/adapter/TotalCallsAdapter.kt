/*
 * Binds EarnedModel rows to TotalCalsItem views for a vertical RecyclerView. Unlike EarnedAdapter,
 * its rows have no click listener and no margin.
 */
package com.zalrebex.project.dial.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.dial.item.TotalCalsItem
import com.zalrebex.project.dial.model.EarnedModel
import com.zalrebex.project.items.ViewHolder

open class TotalCallsAdapter(
    val context: Context,
    var list: List<EarnedModel>
) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
        // This reads the size of the current list, and TotalCallsFragment's scroll listener takes
        // its row count from here.
        return list.size
    }

    /**
     * The cast depends on onCreateViewHolder always making a TotalCalsItem.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as TotalCalsItem).apply {
            configure(list[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = TotalCalsItem(context).apply {
            // Each row takes the full width of the list and the height of its own content.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 0)
            }

        }
        return ViewHolder(itemView)
    }
}
