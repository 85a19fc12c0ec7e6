package com.zalrebex.project.core.utils

import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage

/** Who an event of a chat (a pin, a delete, a group change) is from: the user, or whom the app names. */
class EventUserHelper(private val message: ZangiMessage) {

    /** The event is the user's own. */
    val isUserMe: Boolean
        get() = !message.isIncoming

    /** The name the app shows for the event's sender. */
    val userDisplayName: String?
        get() = ContactNumber.getNumberName(message.from, message.email)
}
