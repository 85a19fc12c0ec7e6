package com.zalrebex.project.screens.register

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.widget.CustomCheckBox
import res.ColorRes
import res.DrawableRes

/**
 * The invite page's contacts, a name and a check mark each. A tap on a row goes to the listener
 * with the row's check mark, its position in the list and its contact; the listener ticks it.
 * Rows take the host's (activity's) theme.
 */
class MultiSelectRecyclerAdapterFromRegistration(private val activity: Context?) : RecyclerView.Adapter<ViewHolder>() {

    interface OnItemClick {
        fun onItemClickListener(view: CustomCheckBox, klu: Int, contact: Contact)
    }

    private var list: List<MultiSelectListItem> = emptyList()
    private var onItemClick: OnItemClick? = null

    /** Shows list; the adapter keeps the list itself, so positions index into it. */
    fun setList(list: List<MultiSelectListItem>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClick) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val row = LinearLayout(activity ?: parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(56))
            gravity = Gravity.CENTER_VERTICAL
            setPadding(getDp(16), 0, getDp(16), 0)
            setBackgroundResource(DrawableRes.list_item_or_button_click_riple_hover)
            addView(TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                maxLines = 1
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(CustomCheckBox(context))
        }
        return ViewHolder(row)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = holder.itemView as LinearLayout
        val item = list[position]
        val checkBox = row.getChildAt(1) as CustomCheckBox
        (row.getChildAt(0) as TextView).text = item.contact.displayName
        checkBox.setCheked(item.isSelected)
        row.setOnClickListener {
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) onItemClick?.onItemClickListener(checkBox, at, list[at].contact)
        }
    }
}
