/*
 * Shows a list of EarnedModel rows in a RecyclerView, each drawn by a new EarnedActivityItem.
 * Tapping any row, whatever its position, asks BaseScreen's screen service to show
 * TotalCallsFragment.
 */
package com.zalrebex.project.dial.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.dial.fragment.TotalCallsFragment
import com.zalrebex.project.dial.item.EarnedActivityItem
import com.zalrebex.project.dial.model.EarnedModel
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.BaseScreen

open class EarnedAdapter(
    val context: Context,
    var list: List<EarnedModel>
) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The cast works only because onCreateViewHolder always builds an EarnedActivityItem. A view
     * holds one click listener at a time, so each bind replaces the listener set the last time
     * this view was used.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as EarnedActivityItem).apply {
            configure(list[position])
            setOnClickListener {
                BaseScreen.getScreenService().showFragment(TotalCallsFragment::class.java)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = EarnedActivityItem(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only the left side gets a margin, getDp(16). The top, right and bottom margins
                // stay at 0.
                setMargins(getDp(16), 0, 0, 0)
            }
        }
        return ViewHolder(itemView)
    }
}
