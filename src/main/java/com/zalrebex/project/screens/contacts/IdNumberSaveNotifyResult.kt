/*
 * Delivers a save result to its completion, then refreshes the fragment for its current contact
 * and broadcasts a contact-list change.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import com.zalrebex.project.core.utils.NotificationCenter

internal class IdNumberSaveNotifyResult(
    private val completion: (Boolean) -> Unit,
    private val isSuccess: Boolean,
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override operator fun invoke() {
        completion(isSuccess)
        if (fragment.zangiContact != null) {
            fragment.contactListChanged(fragment.zangiContact!!.identifire)
        }
        // Posted whether the result is true or false.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
    }
}
