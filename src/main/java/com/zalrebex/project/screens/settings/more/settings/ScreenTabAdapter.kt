/*
 * Adapts ScreenTabItemModel rows to two kinds of views, chosen by each model's type: a version row
 * and a standard settings row. The type's enum ordinal is the view type, so onCreateViewHolder and
 * onBindViewHolder must agree on it. Standard rows get a ripple background and are configured from
 * the model's fields. Their taps go to delegate through one adapter-wide one-second guard.
 * updateItem changes a row's changeColor and asks RecyclerView to rebind that position.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ViewHolder

import res.DrawableRes

class ScreenTabAdapter(context: Context, val items: ArrayList<ScreenTabItemModel>?) : RecyclerView.Adapter<ViewHolder>() {
    var delegate: ScreenItemsOnClick? = null
    /**
     * One timestamp is shared by every row, so a tap on any row blocks taps on all rows. For
     * example, a tap at 5000 ms goes through, a tap at 5600 ms is ignored (600 < 1000) and a tap
     * at 6100 ms goes through.
     */
    private var mLastClickTime = 0L
    var isRtl: Boolean? = null

    init {
        this.isRtl = isRtl
    }

    var context: Context? = context

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // When items is null, or the row has no type, the adapter falls back to the default view
        // type. onCreateViewHolder then builds a ScreenTabItem, because that value is not
        // VERSION_TYPE's ordinal.
        return items?.get(position)?.type?.ordinal ?: super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemModel = items?.get(position)
        val type = items?.get(position)?.type
        if (type == ScreenTabMoreItemType.VERSION_TYPE) {
            // This cast relies on onCreateViewHolder having built a ScreenTabVersionItem for the
            // same type's ordinal.
            val versionItem = holder.itemView as ScreenTabVersionItem
            versionItem.configure(itemModel)
        } else {
            val itemView = holder.itemView as ScreenTabItem
            // The background and click listener are set again on every bind, because recycled
            // views may have been bound to another position before.
            itemView.background = ContextCompat.getDrawable(context!!, DrawableRes.list_item_or_button_click_riple_hover)
            itemView.configureItem(itemModel?.text, itemModel?.textDesc, itemModel?.resId, itemModel?.descVisiblity, itemModel?.lineVisiblity, itemModel?.changeColor)
            itemView.setOnClickListener {
                // Ignore repeated clicks within one second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                // The click time is recorded before the delegate is checked, so a tap still starts
                // the one-second guard when no delegate is set.
                mLastClickTime = SystemClock.elapsedRealtime()
                delegate?.itemOnClick(itemView.itemText?.text.toString(), itemView)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: ViewGroup? = null
        if (viewType == ScreenTabMoreItemType.VERSION_TYPE.ordinal) {
            view = ScreenTabVersionItem(context!!)
        } else {
            view = ScreenTabItem(context!!)
        }
        return ViewHolder(view)
    }

    fun updateItem(position: Int, changeColors: Boolean) {
        mainThread {
            try {
                // If the position is outside items, get throws. The catch logs the message, and no
                // row is changed or notified.
                items?.get(position)?.changeColor = changeColors
                notifyItemChanged(position)
            } catch (e: Exception) {
                Log.e("ScreenTabAdapter", "    " + e.message)
            }
        }
    }
}
