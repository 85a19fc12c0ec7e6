package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.items.ViewHolder
import resources.StringRes

/** What the room-members list asks of its model. */
interface RoomMembersAdapterDelegate {
    /** The member's admin switch was turned to item.isChecked. */
    fun onItemClick(position: Int, item: RoomMembersItemInfo)

    /** The all-admins switch was turned. */
    fun onSwitchChanged(checked: Boolean)
}

/** What the room-members model asks of its screen. */
interface RoomMembersModelDelegate {
    /** The menu (search) shows only while the members are listed. */
    fun changeMenuItemsVisability(visible: Boolean)
}

/** The room-members list: the all-admins switch first, then each member with its admin switch; a pending row shows its progress. */
class RoomMembersAdapter(private val delegate: RoomMembersAdapterDelegate, list: List<RoomMembersItemInfo>) : RecyclerView.Adapter<ViewHolder>() {
    private var items: List<RoomMembersItemInfo> = list
    val itemInfo: List<RoomMembersItemInfo> get() = items

    fun setItemInfo(list: List<RoomMembersItemInfo>) {
        items = list
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(RoomMemberRow(parent.context, if (viewType == 0) Switch(parent.context) else CheckBox(parent.context)))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = holder.itemView as RoomMemberRow
        val item = items[position]
        row.title.text = if (position == 0) row.context.getString(StringRes.room_members_all_admins) else listOf(item.name ?: item.number, item.date).joinToString(" ").trim()
        row.toggle.setOnCheckedChangeListener(null)
        row.toggle.isChecked = item.isChecked
        row.toggle.isEnabled = item.isEnabled && !item.isLoading
        row.progress.visibility = if (item.isLoading) View.VISIBLE else View.GONE
        row.toggle.setOnCheckedChangeListener { _, checked ->
            if (position == 0) {
                delegate.onSwitchChanged(checked)
            } else {
                item.isChecked = checked
                delegate.onItemClick(position, item)
            }
        }
    }
}

/** A row: the title, the progress while its request is pending, and the switch. */
class RoomMemberRow(context: Context, val toggle: CompoundButton) : LinearLayout(context) {
    val title = TextView(context)
    val progress = ProgressBar(context)

    init {
        setPadding(0, getDp(10), 0, getDp(10))
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(progress, LayoutParams(getDp(24), getDp(24)))
        addView(toggle)
    }
}
