/*
 * Wraps a ConversationView as a callback that also calls onStealthModePositiveCallback.
 */
package com.zalrebex.project.screens.sms

internal class StealthModePositiveOptionsAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.onStealthModePositiveCallback()
    }
}
