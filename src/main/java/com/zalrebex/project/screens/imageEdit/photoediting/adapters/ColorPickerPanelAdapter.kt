/*
 * Shows a fixed list of ColorPickerPanelModel items as ColorPickerPanelItemView rows and keeps at
 * most one marked through each model's isSelected flag. A tap moves the selection with updateIcon,
 * then passes the tapped model to the delegate. unSelectedIcons clears the mark without choosing a
 * new one.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.imageEdit.photoediting.models.ColorPickerPanelModel
import com.zalrebex.project.screens.imageEdit.photoediting.views.ColorPickerPanelItemView
import java.lang.ref.WeakReference

class ColorPickerPanelAdapter(val list: List<ColorPickerPanelModel>) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Held weakly, so the adapter does not keep the delegate alive; once it is collected, taps
     * still move the selection but no callback is made.
     */
    var delegate:WeakReference<ColorPickerPanelAdapterDelegate>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = ColorPickerPanelItemView(parent.context)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView as ColorPickerPanelItemView
        view.configure(list.get(position))
        view.setOnClickListener {
            updateIcon(position)
            delegate?.get()?.onItemClick(list[position])
        }
    }

    /**
     * Stops at the first selected model, so each call clears at most one item.
     */
    fun unSelectedIcons() {
        for(i in 0 until list.size) {
            if (list[i].isSelected) {
                list[i].isSelected = false
                mainThread { notifyItemChanged(i) }
                break
            }
        }
    }

    /**
     * Example: with item 2 selected, tapping 5 clears and notifies 2, then sets and notifies 5.
     */
    fun updateIcon(position: Int) {
        mainThread {
            for(i in 0 until list.size) {
                if (list[i].isSelected) {
                    list[i].isSelected = false
                    notifyItemChanged(i)
                    break
                }
            }
            list[position].isSelected = true
            notifyItemChanged(position)
        }
    }
}
