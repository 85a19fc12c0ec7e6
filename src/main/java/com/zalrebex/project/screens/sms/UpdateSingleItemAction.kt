/*
 * Updates the SMS conversation list for one chat. With no JID the whole list reloads. During a
 * search only the hidden-conversation badge may be updated. Otherwise the row is added or moved,
 * the empty-list and private-number UI refresh, and the list may scroll to the top.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.R

internal class UpdateSingleItemAction(
    private val jid: String?,
    private val screen: ScreenTabSMS,
    private val isUpdatePosition: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (jid == null || jid.isEmpty()) {
            screen.updateAllList(jid)
        } else if (screen.searchText != null && screen.searchText != "") {
            // A JID with no stored conversation ends here with no update.
            val conv: Conversation = StorageService.getConversationItemByChat(jid)
                ?: return
            if (PassCodeController.conversationHideFutureIsEnable() && conv.visibilityStatus == 1) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_HIDE_CONVERSATION_BADGE, null)
            }
        } else {
            if (screen.mAdapter != null) {
                screen.mAdapter!!.addItemToListIfNeeded(jid, isUpdatePosition)
            }
            screen.visibleMessageYetLayout()
            screen.hideShoePrivateNumberUi()
            // Without an activity the row height can't be read, so scrolling is skipped.
            val activity: Context = screen.getActivity() ?: return
            // Scrolls only when the offset is under one row height. If the height were 72 px, an
            // offset of 40 jumps to the top and 200 keeps its place.
            if (screen.overallYScroll < activity.getResources().getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
                screen.binding.smsRecyclerView.scrollToPosition(0)
            }
        }
    }

}
