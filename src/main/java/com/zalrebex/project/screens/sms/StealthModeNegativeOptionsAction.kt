/*
 * Wraps a ConversationView as a callback that also calls onStealthModeNegativeCallback.
 */
package com.zalrebex.project.screens.sms

internal class StealthModeNegativeOptionsAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.onStealthModeNegativeCallback()
    }
}
