/*
 * Adds a new contact to the phone's address book through the Android contacts provider in one
 * batch. The batch holds a raw contact with no account, its display name, and one phone row per
 * number, each tagged with the platform type its LabelType carries. LabelType also gives each
 * label's localized title.
 */
package com.zalrebex.project.core.managers

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.zalrebex.project.MainApplication
import res.StringRes

/** The phone's own contacts. */
object ContactsNativeManager {
    /** A number's label in the phone's contacts. */
    enum class LabelType(val phoneType: Int, val title: Int) {
        MOBILE(Phone.TYPE_MOBILE, StringRes.add_contact_mobile),
        HOME(Phone.TYPE_HOME, StringRes.add_contact_home),
        WORK(Phone.TYPE_WORK, StringRes.add_contact_work),
        OTHER(Phone.TYPE_OTHER, StringRes.add_contact_other);

        companion object {
            fun getLocalizationStringByType(type: LabelType): String = MainApplication.mainContext.getString(type.title)
        }
    }

    /** Adds a contact with name and numbers (each with its label) to the phone; its contact id, or null when the phone refused. */
    fun addContact(name: String, numbers: List<Pair<String, LabelType>>): String? {
        // Operation 0 inserts the raw contact, and every data row after it takes its
        // RAW_CONTACT_ID from operation 0's result by back reference, so this insert must stay
        // first.
        val ops = arrayListOf(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build())
        // An empty numbers list still adds a contact that has only its name.
        for ((number, label) in numbers) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, label.phoneType).build())
        }
        return try {
            // The first result belongs to the raw contact insert, so the returned id is the last
            // segment of that raw contact's uri; any exception from the batch gives null.
            MainApplication.mainContext.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops).firstOrNull()?.uri?.lastPathSegment
        } catch (e: Exception) {
            null
        }
    }
}
