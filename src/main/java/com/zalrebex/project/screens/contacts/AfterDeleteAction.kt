package com.zalrebex.project.screens.contacts

import android.app.Activity
import android.content.Intent
import com.zalrebex.project.addcontact.AddContact
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import res.StringRes

/**
 * Called after a delete operation. If the deletion was not successful, shows a toast;
 * otherwise notifies contact list changed, finishes the conversation screen and the contact view's activity,
 * and invokes AddContact completed callback.
 *
 * @property isSuccess Whether the delete operation was successful
 * @property view The fragment view for context
 */
internal class AfterDeleteAction(private val isSuccess: Boolean, private val view: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        if (!isSuccess) {
            BaseScreen.showCustomToast(
                view.context,
                view.resources.getString(StringRes.stripe_something_wrong)
            )
        } else {
            // The reload flag is set before the notification is posted, so any listener that reads
            // it while handling CONTACT_LIST_CHANGED already sees it set.
            ContactsManager.needToReloadData = true
            NotificationCenter.postNotificationName(
                NotificationCenter.NotificationType.CONTACT_LIST_CHANGED,
                Intent()
            )
            // The conversation screen closes first, then this view's activity. A null activity,
            // such as from a detached fragment, skips finish.
            ConversationManager.finishActivity()
            val activity: Activity? = view.activity
            activity?.finish()
            // The completed callback is optional; nothing runs when it is null.
            AddContact.completed?.invoke()
        }
    }
}
