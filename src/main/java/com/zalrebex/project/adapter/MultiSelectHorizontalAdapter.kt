/*
 * Backs a horizontal RecyclerView of picked contacts. setItemList swaps the whole list and redraws
 * it. Each chip is a TextView built in code that shows the contact's display name. A tap reports
 * the chip's current adapter position to the delegate given through setDelegate. The delegate is
 * held weakly, so a tap does nothing before setDelegate is called or after the delegate has been
 * collected.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.items.ViewHolder
import res.ColorRes
import res.DrawableRes
import java.lang.ref.WeakReference

/** The strip of picked contacts, one name each; tapping one tells the delegate its position. */
class MultiSelectHorizontalAdapter(
    private val context: Context,
    private var itemList: List<MultiSelectListItem>
) : RecyclerView.Adapter<ViewHolder>() {

    interface MultiSelectHorizontalAdapterDelegate {
        fun clickHorizontalList(position: Int)
    }

    private var delegate: WeakReference<MultiSelectHorizontalAdapterDelegate>? = null

    fun setDelegate(delegate: WeakReference<MultiSelectHorizontalAdapterDelegate>) {
        this.delegate = delegate
    }

    fun setItemList(list: List<MultiSelectListItem>) {
        itemList = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val chip = TextView(context).apply {
            // The chip's width wraps the name and its height fills the strip. The 8dp top and
            // bottom margins inset it from the strip's edges.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                setMargins(getDp(4), getDp(8), getDp(4), getDp(8))
            }
            gravity = Gravity.CENTER
            setPadding(getDp(12), 0, getDp(12), 0)
            setBackgroundResource(DrawableRes.search_filter_bg)
            setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        }
        return ViewHolder(chip)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (holder.itemView as TextView).text = itemList[position].contact.displayName
        // The position is read when the tap happens rather than taken from the bind, so it stays
        // right after rows move. NO_POSITION, for a row being removed or not yet laid out, reports
        // nothing.
        holder.itemView.setOnClickListener {
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) delegate?.get()?.clickHorizontalList(at)
        }
    }
}
