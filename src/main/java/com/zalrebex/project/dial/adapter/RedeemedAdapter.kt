/*
 * Binds a list of EarnedModel rows to RedeemedActivityItem views in a RecyclerView, with no click
 * handling and no margins.
 */
package com.zalrebex.project.dial.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.dial.item.RedeemedActivityItem
import com.zalrebex.project.dial.model.EarnedModel
import com.zalrebex.project.items.ViewHolder

open class RedeemedAdapter(
    val context: Context,
    var list: List<EarnedModel>
) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The cast depends on onCreateViewHolder always making the view as a RedeemedActivityItem.
     * configure receives the model at the bound position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as RedeemedActivityItem).apply {
            configure(list[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = RedeemedActivityItem(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // All four margins are 0, so rows sit edge to edge across the list.
                setMargins(0, 0, 0, 0)
            }

        }
        return ViewHolder(itemView)
    }
}
