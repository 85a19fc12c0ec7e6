/*
 * Wraps a ConversationView as a no-argument callback calling sharedMediaMenuClick.
 */
package com.zalrebex.project.screens.sms

internal class SharedMediaMenuAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.sharedMediaMenuClick()
    }
}
