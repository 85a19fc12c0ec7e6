package com.zalrebex.project.managers

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation

/** What the contact and group info screens open with: the contact, and the call history row it was opened from. */
object ContactsManagerHelper {
    var zangiCurrentContact: Contact? = null
    var zangiRecentGroup: ZangiRecentGroup? = null
    var zangiRecentGroupPosition = -1
    /** Opened from the call history (recents) rather than from a chat. */
    var isRecentInfo = false
    /** The chat the contact's info was opened from. */
    var currentConversation: Conversation? = null
}
