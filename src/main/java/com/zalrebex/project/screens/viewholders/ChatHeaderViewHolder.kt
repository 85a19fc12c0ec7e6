package com.zalrebex.project.screens.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R

/** The chats list's header: the "all chats" and "group chats" switches. */
class ChatHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val allChats: TextView = view.findViewById(R.id.all_chats)
    val groupChats: TextView = view.findViewById(R.id.group_chats)
}
