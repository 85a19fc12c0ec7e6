package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.services.PassCodeController
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import res.StringRes

/**
 * Toggles conversation visibility (hide/unhide) based on the current visibility status.
 * Updates the make-chat-visible layout text and posts a CONVERSATION_VISIBILITY_CHANGE notification.
 *
 * @property conv The conversation whose visibility is being toggled
 * @property view The fragment view for repository access and UI updates
 */
class ConversationVisibilityClickAction(private val conv: Conversation?, private val view: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        // Only a non-null conv with status 0 takes the hide branch. A null conv always falls to
        // the else branch, which removes the status.
        if (conv != null && conv.visibilityStatus == 0) {
            // The repository write is launched and not awaited, so the title and notification
            // change before it completes.
            GlobalScope.launch {
                PassCodeController.conversationConfRepository.setVisibilityStatus(view.conversationJid)
            }
            view.makeChatVisibleLayout?.setNewTitle(view.context?.getString(StringRes.un_hide_conversation))
            // Payload 1 accompanies setting the status; 0 accompanies its removal.
            NotificationCenter.postNotificationName(
                NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE,
                1
            )
        } else {
            GlobalScope.launch {
                PassCodeController.conversationConfRepository.removeVisibilityStatus(view.conversationJid)
            }
            view.makeChatVisibleLayout?.setNewTitle(view.context?.getString(StringRes.hide_conversation))
            NotificationCenter.postNotificationName(
                NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE,
                0
            )
        }
    }
}
