/*
 * Shows editable phone number rows for a contact, each a NumbersAdapterView built with isFromEdit
 * and filled from items. Delete and label taps go with the row position to a weakly held delegate.
 * removeItem and setLabelText change items and then refresh the list.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.addcontact.DelegateOnClick
import com.zalrebex.project.addcontact.NumbersAdapterView
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.utils.AddContactNumbersItem
import com.zalrebex.project.core.utils.mainThread
import resources.AnimResources
import java.lang.ref.WeakReference

class AddContactNumbersAdapter(val items: ArrayList<AddContactNumbersItem>?, private var isFromEdit: Boolean) : RecyclerView.Adapter<NumberViewHolder>() {
    /**
     * Highest position that has played the fade-in; starting at -1 makes the first bind at
     * position 0 animate.
     */
    private var lastPosition = -1

    var delegate: WeakReference<DelegateOnClick>? = null

    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, AnimResources.alpha_swipe)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: NumberViewHolder, i: Int) {
        val item = holder.itemView as NumbersAdapterView
        // items must be non-null here; when it is null getItemCount returns 0, so no bind happens.
        item.configureItem(this.items!![i])
        setAnimation(holder.itemView, i)
        // Focus the last number field and open the keypad for it
        if (items.size >= 1 && i == items.size - 1) {
            holder.number.requestFocus()
            delegate?.get()?.openKeyPad(holder.number)
        }

        // The listeners capture i as of this bind, so positions stay correct after a deletion only
        // because removeItem rebinds every row.
        holder.deleteButton.setOnClickListener {
            delegate?.get()?.onClick(i, holder.deleteButton)
        }

        holder.contactNumberLabel.setOnClickListener {
            delegate?.get()?.onClick(i, holder.contactNumberLabel)
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): NumberViewHolder {
        val numberView = NumbersAdapterView(viewGroup.context, isFromEdit)
        val viewHolder = NumberViewHolder(numberView)
        return viewHolder
    }

    override fun onViewAttachedToWindow(holder: NumberViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.number.isEnabled = false
        holder.number.isEnabled = true
    }

    fun removeItem(position: Int) {
        if ((position < itemCount) && (position >= 0)) {
            this.items?.removeAt(position)
            // Keeps the animation mark aligned with the shorter list: with five rows animated,
            // lastPosition goes from 4 to 3, so rebinding rows 0 to 3 replays no fade.
            lastPosition--
            notifyDataSetChanged()
        }
    }

    fun setLabelText(local: Int, labelType: ContactsNativeManager.LabelType) {
        items!![local].type = ContactsNativeManager.LabelType.getLocalizationStringByType(labelType)
        mainThread { notifyItemChanged(local) }
    }

}
