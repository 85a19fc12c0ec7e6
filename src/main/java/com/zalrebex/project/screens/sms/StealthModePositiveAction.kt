/*
 * Wraps a ConversationView as a no-argument callback calling onStealthModePositiveCallback.
 */
package com.zalrebex.project.screens.sms

internal class StealthModePositiveAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.onStealthModePositiveCallback()
    }
}
