/*
 * Suspending callback that asks the view's adapter, when present, to refresh the row at the
 * position fixed at construction.
 */
package com.zalrebex.project.screens.sms

import kotlinx.coroutines.CoroutineScope

internal class NotifyConversationItemAction(
        private val view: ConversationView,
        private val currentItemPosition: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        view.conversationAdapter?.notifyItemChanged(currentItemPosition)
    }
}
