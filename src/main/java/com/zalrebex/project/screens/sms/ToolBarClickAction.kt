/*
 * Wraps a ConversationView as a no-argument callback calling toolBarClick.
 */
package com.zalrebex.project.screens.sms

internal class ToolBarClickAction(private val receiver: ConversationView) : () -> Unit {
    override fun invoke() {
        receiver.toolBarClick()
    }
}
