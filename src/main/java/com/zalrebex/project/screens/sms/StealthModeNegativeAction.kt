/*
 * Wraps a ConversationView as a no-argument callback calling onStealthModeNegativeCallback.
 */
package com.zalrebex.project.screens.sms

internal class StealthModeNegativeAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.onStealthModeNegativeCallback()
    }
}
