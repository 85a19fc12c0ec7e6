/*
 * Click handler for the chat visibility item that picks a direction from the conversation's
 * visibilityStatus. Each branch starts a repository write keyed by the fragment's conversationJid.
 * It then relabels the adapter item right away and broadcasts the new state: 1 after setting the
 * status, 0 after removing it.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.services.PassCodeController
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import res.StringRes

/**
 * Toggles the hidden state of the conversation and updates the title and listeners.
 */
internal class ConversationVisibilityClickAction(private val conv: Conversation?, private val fragment: GroupInfoFragmentView) : () -> Unit {
    override fun invoke() {
        // A null conv, or any nonzero status, goes to the removal branch.
        if (conv != null && conv.visibilityStatus == 0) {
            // GlobalScope.launch returns at once, so the label change and notification below do
            // not wait for the write to finish.
            GlobalScope.launch {
                PassCodeController.conversationConfRepository.setVisibilityStatus(fragment.conversationJid)
            }
            fragment.groupInfoItemsAdapter?.changeTitleViewText(GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY, fragment.context?.getString(StringRes.un_hide_conversation))
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, 1)
        } else {
            GlobalScope.launch {
                PassCodeController.conversationConfRepository.removeVisibilityStatus(fragment.conversationJid)
            }
            fragment.groupInfoItemsAdapter?.changeTitleViewText(GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY, fragment.context?.getString(StringRes.hide_conversation))
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, 0)
        }
    }
}
