/*
 * Wraps a ConversationView as a no-argument callback that calls blockContact.
 */
package com.zalrebex.project.screens.sms

internal class BlockContactAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.blockContact()
    }
}
