package com.zalrebex.project.items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A holder for list rows that are one view each; the adapters bind through itemView. */
open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
