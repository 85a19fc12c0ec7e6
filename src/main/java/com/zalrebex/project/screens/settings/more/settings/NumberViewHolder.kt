/*
 * Wraps a NumbersAdapterView and copies out three of its child views, so binding code reaches them
 * directly.
 */
package com.zalrebex.project.screens.settings.more.settings

import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.addcontact.NumbersAdapterView

/** A row of AddContactNumbersAdapter. */
class NumberViewHolder(view: NumbersAdapterView) : RecyclerView.ViewHolder(view) {
    val number = view.number
    val deleteButton = view.deleteButton
    val contactNumberLabel = view.contactNumberLabel
}
