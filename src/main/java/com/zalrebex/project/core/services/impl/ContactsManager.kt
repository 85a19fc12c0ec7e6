package com.zalrebex.project.core.services.impl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.ContactNumberUtils
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.asyncThreadNormal
import com.zalrebex.project.utils.CheckNumbersManager

/** The user's contacts: read from the phone's contacts and kept in StorageService's contact tables. */
object ContactsManager {

    /** Set when the stored contacts are out of date; the next loadOrInportContacts reads the phone's again. */
    @Volatile
    var needToReloadData = true

    /** The contacts' online status was asked for while the app was not registered; it is asked again once it is. */
    @Volatile
    var isPendingUserStatusRequest = false

    /**
     * Asks for the contacts' online status. The messaging server tells a contact's status as it
     * changes; without a registration the request waits for the next one.
     */
    fun requestUsersStatus() {
        isPendingUserStatusRequest = !RegistrationService.isConnected
    }

    /** Keeps the profile (firstName, lastName, img) the server gave for number's user; avatarHash, when given, is its photo's. */
    fun createContactNumberProfile(number: ContactNumber, profileInfo: Map<*, *>?, avatarHash: String?) {
        profileInfo ?: return
        ZangiProfileServiceImpl.getInstance().updateProfileFromSync(profileInfo["firstName"] as String?, profileInfo["lastName"] as String?,
            avatarHash ?: profileInfo["img"] as String?, number.fullNumber)
    }

    /** The first stored contact that holds the number, or null. */
    fun getContactByNumber(number: String?): Contact? = StorageService.getContactNumber(number)?.firstContact

    fun isDummyNumber(number: String?): Boolean = ContactNumberUtils.INSTANCE.isDummyNumber(number)

    /**
     * In the background: when nothing is stored or the stored contacts are out of date, reads the
     * phone's contacts (needs READ_CONTACTS) into storage, asks the server which of their numbers
     * are app users' and posts the contact list changes.
     */
    fun loadOrInportContacts() {
        asyncThreadNormal { importContactsIfNeeded() }
    }

    /** loadOrInportContacts' work, on the caller's (background) thread. */
    fun importContactsIfNeeded() {
        if (!needToReloadData && ContactNumberDao.hasContacts()) return
        val contacts = readPhoneContacts() ?: return
        needToReloadData = false
        ContactNumberDao.replaceContacts(contacts)
        checkNumbers(contacts)
        NotificationCenter.postNotificationName(NotificationType.CONTACT_LIST_CHANGED, Intent())
        NotificationCenter.postNotificationName(NotificationType.UPDATE_CONTACT_LIST, null)
    }

    /**
     * Asks the server, as AddContact does for a contact saved here, which of the contacts' numbers
     * belong to app users, and keeps the answer: those numbers marked, with their profiles.
     */
    private fun checkNumbers(contacts: List<Contact>) {
        val numbers = contacts.flatMap { contact -> contact.contactNumbers.mapNotNull { it.fullNumber } }.distinct()
        if (numbers.isEmpty()) return
        CheckNumbersRequest(numbers, ArrayList()).sendRequest { response, _, _ ->
            CheckNumbersManager.getResponsesArray(response)?.let {
                CheckNumbersManager.updateContactNumbersProfiles(CheckNumbersManager.getCheckNumbersObjectResponsesArray(it))
            }
        }
    }

    /**
     * The phone's contacts with their numbers and e-mail addresses, or null without permission. A
     * number's full number is its E.164 form's digits when the phone knows it, else its own digits.
     */
    private fun readPhoneContacts(): List<Contact>? {
        val context = MainApplication.mainContext
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val contacts = LinkedHashMap<String, Contact>()
        val resolver = context.contentResolver
        resolver.query(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_URI, Phone.NUMBER,
            Phone.NORMALIZED_NUMBER), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val raw = c.getString(3) ?: continue
                val e164 = c.getString(4)
                val contact = contactOf(contacts, c.getString(0), c.getString(1), c.getString(2))
                contact.addContactNumberObject(ContactNumber().apply {
                    number = raw
                    e164Number = e164
                    fullNumber = ContactNumberDao.digits(e164 ?: raw)
                })
                if (contact.displayNumber == null) contact.displayNumber = raw
            }
        }
        resolver.query(Email.CONTENT_URI, arrayOf(Email.CONTACT_ID, Data.DISPLAY_NAME, Email.PHOTO_URI, Email.ADDRESS),
            null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val address = c.getString(3) ?: continue
                contactOf(contacts, c.getString(0), c.getString(1), c.getString(2)).addContactNumberObject(ContactNumber().apply { email = address })
            }
        }
        return contacts.values.toList()
    }

    private fun contactOf(contacts: MutableMap<String, Contact>, id: String, name: String?, photo: String?): Contact =
        contacts.getOrPut(id) {
            Contact().apply {
                identifire = id
                this.name = name
                avatarUri = photo?.let(Uri::parse)
            }
        }
}
