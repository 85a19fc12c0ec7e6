/*
 * Shows one flat list that mixes section markers with per-member status records. The view type
 * tells them apart: 0 for a ListSection, 1 for anything else. Each row is a single padded TextView
 * built in code and styled by that type. setItems replaces the whole list and redraws every row.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo
import com.zalrebex.project.screens.sms.GroupMsgStatusInfoScreen
import com.zalrebex.project.core.utils.ZangiDateTimeUtils
import res.ColorRes
import res.StringRes

/** The rows of a group message's status: a "Seen by" or "Delivered to" header, then its members with the time. */
class GroupMsgStatusAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The list holds ListSection objects and MessageStatusInfo objects in display order.
     * onBindViewHolder casts every non-section item to MessageStatusInfo.
     */
    private var items: List<Any> = emptyList()

    fun setItems(items: List<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position] is GroupMsgStatusInfoScreen.ListSection) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val text = TextView(context)
        text.setPadding(getDp(16), getDp(10), getDp(16), getDp(10))
        // Section headers get the blue colour at the default size. Member rows keep the default
        // colour at 16sp.
        if (viewType == 0) text.setTextColor(ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        else text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        return object : RecyclerView.ViewHolder(text) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val text = holder.itemView as TextView
        val item = items[position]
        text.text = if (item is GroupMsgStatusInfoScreen.ListSection) {
            // Only a status equal to MessageStatus.seen's value picks the seen title. Every other
            // status value gets the delivered title.
            context.getString(if (item.status == MessageStatus.seen.value) StringRes.conversation_seen_by else StringRes.conversation_delivered_to)
        } else {
            val info = item as MessageStatusInfo
            // A member row reads as the name ContactNumber resolves for the number, two spaces,
            // then the status time formatted as a recent-list date and time.
            ContactNumber.getNumberName(info.number, null) + "  " + ZangiDateTimeUtils.getRecentInfoTDateAndTime(info.time, context)
        }
    }
}
