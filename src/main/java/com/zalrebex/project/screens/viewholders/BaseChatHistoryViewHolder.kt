package com.zalrebex.project.screens.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R

/** A chat row's holder: the row's name, which the list marks with the search key. */
open class BaseChatHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val conversation_history_item_name: TextView = view.findViewById(R.id.display_name)
}
