/*
 * Applies a batch of last-activity updates to the contact info screen. Each activity for one of
 * the contact's numbers sets either the header status line or per-number statuses in the list
 * adapter.
 */
package com.zalrebex.project.screens.contacts

import android.text.TextUtils
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.model.contact.ContactNumber
import res.StringRes

internal class OnlineStatusUpdate(
    private val activities: ArrayList<LastActivity>,
    private val fragment: ContactInfoFragmentView,
    private val numberList: List<ContactNumber>,
) : () -> Unit {
    override operator fun invoke() {
        for (activity in activities) {
            // Activities for other numbers and ones whose status is unavalabile are skipped.
            if (!fragment.containsNumber(numberList, activity) || activity.status == LastActivityState.unavalabile) continue
            val blockTitle = fragment.blockContactLayout?.let { fragment.getTitleText(it) }
            // Statuses are only shown while the contact is not blocked
            if (!blockTitle.equals(MainApplication.mainContext.resources.getString(StringRes.block_contact))) continue
            if (numberList.isNotEmpty()) {
                if (numberList.size == 1) {
                    val contactNumber = numberList[0]
                    // The single-number case keeps onlineStatus null and puts the status in
                    // contactStatus instead.
                    contactNumber.onlineStatus = null
                    val status = fragment.getStatus(contactNumber)
                    // The text is replaced only when both are non-empty and differ, so an empty
                    // status or an empty current text leaves the line unchanged.
                    if (!TextUtils.isEmpty(status) && !TextUtils.isEmpty(fragment.contactStatus?.text) && fragment.contactStatus?.text != status) {
                        fragment.contactStatus?.text = status
                    }
                } else {
                    // With several numbers, only entries whose fullNumber equals the activity id
                    // get a status; without an adapter nothing changes.
                    if (fragment.infoNumberAdapter != null) {
                        for (contactNumber in numberList) {
                            if (contactNumber.fullNumber == activity.id) {
                                contactNumber.onlineStatus = fragment.getStatus(contactNumber)
                            }
                        }
                        fragment.contactStatus?.text = ""
                        fragment.setAdapterNumbers(numberList)
                    }
                }
                fragment.makeContactNumberInternal()
            } else {
                fragment.contactStatus?.text = ""
            }
        }
    }
}
