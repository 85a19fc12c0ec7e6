package com.zalrebex.project.screens.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R

/** A section title of the chats search (chats, other contacts, messages, a filter's files). */
class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val sectionName: TextView = view.findViewById(R.id.section_name)
}
