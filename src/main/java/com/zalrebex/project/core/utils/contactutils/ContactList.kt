package com.zalrebex.project.core.utils.contactutils

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.services.impl.StorageService

/** Finds the user's contacts among the stored ones. */
object ContactList {

    /** The first contact holding the number (with its country code), else the e-mail address; null when none does. */
    fun getContactByFullNumberOrEmail(fullNumber: String?, email: String?): Contact? =
        StorageService.getContactNumber(fullNumber, email)?.firstContact
}
