/*
 * Delivers a save result to its completion; only a true result broadcasts a contact-list change
 * and reloads the fragment's contact from storage.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.NotificationCenter

internal class SaveIdNumberResult(
    private val completion: (Boolean) -> Unit,
    private val isSuccess: Boolean,
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override operator fun invoke() {
        completion(isSuccess)
        if (isSuccess) {
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
            if (fragment.zangiContact != null) {
                // Re-reading by identifier picks up the saved data; a null lookup passes an empty
                // identifier to contactListChanged.
                fragment.zangiContact =
                    StorageService.getContactByIdentifire(fragment.zangiContact!!.identifire)
                fragment.contactListChanged(fragment.zangiContact?.identifire ?: "")
            }
        }
    }
}
