package com.zalrebex.project.managers

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.recent.ZangiRecentGroup

/** What the contact and group info screens open with: the contact, and the call history row it was opened from. */
object ContactsManagerHelper {
    var zangiCurrentContact: Contact? = null
    var zangiCurrentContactId: String? = null
    /** The chat the contact or group info screen opens for. */
    var currentConversation: Conversation? = null
    var zangiRecentGroup: ZangiRecentGroup? = null
    var zangiRecentGroupPosition = -1
    /** Opened from the call history (recents) rather than from a chat. */
    var isRecentInfo = false

    /** The numbers of a contact's numbers, in full (to invite them by SMS). */
    fun getFullNumbersFromContactNumbers(numbers: List<ContactNumber>): List<String> = numbers.mapNotNull { it.fullNumber }

    /** The e-mail addresses among a contact's numbers. */
    fun getEmailsFromContactNumbers(numbers: List<ContactNumber>): List<String> = numbers.mapNotNull { it.email }
}
