/*
 * Wraps a ConversationView as a no-argument callback that calls onBack.
 */
package com.zalrebex.project.screens.sms

internal class BackAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.onBack()
    }
}
