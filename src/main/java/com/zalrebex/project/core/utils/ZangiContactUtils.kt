package com.zalrebex.project.core.utils

import android.content.Context
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService

object ZangiContactUtils {

    /**
     * The phone's contacts as storage keeps them (read in from the phone first when out of date),
     * sorted by name, each with its phone numbers, and its e-mail addresses too when withEmails;
     * null without a context. Runs in the background.
     */
    fun getPhoneDisplayContacts(context: Context?, withEmails: Boolean): List<Contact>? {
        context ?: return null
        ContactsManager.importContactsIfNeeded()
        val contacts = StorageService.getContactsList()
        if (!withEmails) {
            contacts.forEach { contact -> contact.contactNumbers.removeAll { it.number == null } }
        }
        return contacts.sorted()
    }
}
