/*
 * Adapts a ConversationView's back handling into a no-argument callable.
 */
package com.zalrebex.project

import com.zalrebex.project.screens.sms.ConversationView

class BackConversationViewAction(private val test: ConversationView) : () -> Unit {
    override fun invoke() {
        test.onBack()
    }
}
