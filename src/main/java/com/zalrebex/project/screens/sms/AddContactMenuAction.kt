/*
 * Wraps a ConversationView as a no-argument callback calling addContactMenuClick.
 */
package com.zalrebex.project.screens.sms

internal class AddContactMenuAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.addContactMenuClick()
    }
}
