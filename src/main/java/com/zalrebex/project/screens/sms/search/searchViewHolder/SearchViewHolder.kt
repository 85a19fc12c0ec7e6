package com.zalrebex.project.screens.sms.search.searchViewHolder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holds a row of the chats search (a contact, message, file, media or audio row). */
class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view)
