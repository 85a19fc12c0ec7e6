package com.zalrebex.project.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber

/**
 * The rows of a dialog that picks one of a contact's numbers, in the contact's order, so a row's
 * index is the number's index in contactNumbers.
 */
class AledtDialogAdapter(context: Context?, contact: Contact?, loadType: LOAD_TYPE) :
    ArrayAdapter<ContactNumber>(context!!, android.R.layout.select_dialog_item, android.R.id.text1, numbers(contact, loadType)) {

    /** Which of the contact's numbers the dialog offers: all, or those of app users. */
    enum class LOAD_TYPE {
        ALL,
        ZANGI_CONTACTS
    }

    /** The rows' numbers, in order. */
    val items: List<ContactNumber> = (0 until count).map { getItem(it)!! }

    private var invite = false

    /** An invitation goes to the number as the phone keeps it, so the rows show that form. */
    fun setInvite(invite: Boolean) {
        this.invite = invite
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = super.getView(position, convertView, parent) as TextView
        val number = getItem(position)
        row.text = if (invite) number?.number else number?.e164Number ?: number?.number
        return row
    }

    private companion object {
        fun numbers(contact: Contact?, loadType: LOAD_TYPE): List<ContactNumber> = when (loadType) {
            LOAD_TYPE.ALL -> contact?.contactNumbers.orEmpty()
            LOAD_TYPE.ZANGI_CONTACTS -> contact?.onlyZangiNumbersList.orEmpty()
        }
    }
}
