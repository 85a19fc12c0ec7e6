/*
 * Closes the current conversation screen through the conversation manager when invoked, with no
 * other effect.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.screens.ConversationManager

internal object FinishConversationAction : () -> Unit {
    override operator fun invoke() {
        ConversationManager.finishActivity()
    }
}
