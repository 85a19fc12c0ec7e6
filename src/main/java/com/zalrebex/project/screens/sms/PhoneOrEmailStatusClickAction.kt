/*
 * Wraps a ConversationView as a no-argument callback calling phoneOrEmailStatusClick.
 */
package com.zalrebex.project.screens.sms

internal class PhoneOrEmailStatusClickAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.phoneOrEmailStatusClick()
    }
}
