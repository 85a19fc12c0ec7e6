package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.zalrebex.project.core.dataaccess.AppDatabase
import com.zalrebex.project.core.dataaccess.bool
import com.zalrebex.project.core.dataaccess.int
import com.zalrebex.project.core.dataaccess.long
import com.zalrebex.project.core.dataaccess.queryFirst
import com.zalrebex.project.core.dataaccess.queryList
import com.zalrebex.project.core.dataaccess.str
import com.zalrebex.project.core.dataaccess.upsert
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber

/**
 * The contacts, their numbers and e-mail addresses (contact_numbers) and which contact holds which
 * number (contact_number_owners). A number is found by its full number (digits only, country code
 * first), as dialled, in E.164, or by e-mail; loaded numbers come with the contacts that hold them.
 */
object ContactNumberDao {

    /** Finds the number, else the e-mail address; null when neither is stored. */
    fun getContactNumber(number: String?, email: String? = null): ContactNumber? {
        val db = AppDatabase.db
        val id = number?.takeIf { it.isNotBlank() }?.let {
            db.queryFirst("SELECT id FROM contact_numbers WHERE full_number = ? OR number = ? OR e164_number = ?",
                arrayOf(digits(it), it, it)) { c -> c.long("id") }
        } ?: email?.takeIf { it.isNotBlank() }?.let {
            db.queryFirst("SELECT id FROM contact_numbers WHERE email = ?", arrayOf(it)) { c -> c.long("id") }
        } ?: return null
        val contactNumber = db.queryFirst("SELECT * FROM contact_numbers WHERE id = ?", arrayOf(id.toString()), ::numberFromCursor)
            ?: return null
        db.queryList("SELECT c.* FROM contacts c JOIN contact_number_owners o ON o.contact_identifire = c.identifire WHERE o.number_id = ?",
            arrayOf(id.toString()), ::contactFromCursor).forEach { it.addContactNumberObject(contactNumber) }
        return contactNumber
    }

    /** The stored number marked as an app user's (zangi 1), added when it is not stored yet. */
    fun createInternalNumberIfNeeded(fullNumber: String?, email: String?): ContactNumber = createIfNeeded(fullNumber, email, 1)

    /** The stored number marked as not an app user's (zangi 0), added when it is not stored yet. */
    fun createContactNumberIfNeeded(fullNumber: String?, email: String?): ContactNumber = createIfNeeded(fullNumber, email, 0)

    private fun createIfNeeded(fullNumber: String?, email: String?, zangi: Int): ContactNumber {
        val number = getContactNumber(fullNumber, email) ?: ContactNumber().apply {
            this.number = fullNumber
            this.fullNumber = fullNumber?.let(::digits)
            this.email = email
        }
        number.setZangi(zangi)
        save(number)
        return number
    }

    /** Writes the number's fields, adding it when neither its full number nor its e-mail is stored. */
    internal fun save(number: ContactNumber): Long = save(AppDatabase.db, number, true)

    private fun save(db: SQLiteDatabase, number: ContactNumber, withState: Boolean): Long {
        val full = number.fullNumber ?: number.number?.let(::digits)
        val values = ContentValues()
        values.put("number", number.number)
        values.put("full_number", full)
        values.put("e164_number", number.e164Number)
        values.put("email", number.email)
        if (withState) {
            values.put("zangi", if (number.isZangi) 1 else 0)
            values.put("premium", number.isPremium)
            values.put("online_status", number.onlineStatus)
        }
        val where = if (full != null) "full_number = ?" else "full_number IS NULL AND email = ?"
        val args = arrayOf(full ?: number.email)
        val rowId = db.upsert("contact_numbers", values, where, args)
        return if (rowId > 0) rowId else db.queryFirst("SELECT id FROM contact_numbers WHERE $where", args) { it.long("id") } ?: -1
    }

    internal fun updateSync(number: String?, sync: String?) {
        number ?: return
        val values = ContentValues()
        values.put("sync", sync)
        AppDatabase.db.update("contact_numbers", values, "full_number = ? OR number = ?", arrayOf(digits(number), number))
    }

    /** Every contact with its numbers, each number with the contacts that hold it. */
    internal fun getContacts(): List<Contact> {
        val db = AppDatabase.db
        val contacts = db.queryList("SELECT * FROM contacts", arrayOf(), ::contactFromCursor).associateBy { it.identifire }
        val numbers = db.queryList("SELECT * FROM contact_numbers", arrayOf()) { c -> c.long("id") to numberFromCursor(c) }.toMap()
        db.queryList("SELECT * FROM contact_number_owners", arrayOf()) { c -> c.str("contact_identifire") to c.long("number_id") }
            .forEach { (identifire, id) -> contacts[identifire]?.addContactNumberObject(numbers[id]) }
        return contacts.values.toList()
    }

    internal fun getContact(identifire: String?): Contact? {
        val db = AppDatabase.db
        val contact = db.queryFirst("SELECT * FROM contacts WHERE identifire = ?", arrayOf(identifire), ::contactFromCursor) ?: return null
        db.queryList("SELECT n.* FROM contact_numbers n JOIN contact_number_owners o ON o.number_id = n.id WHERE o.contact_identifire = ?",
            arrayOf(identifire), ::numberFromCursor).forEach { contact.addContactNumberObject(it) }
        return contact
    }

    /**
     * Puts these contacts in place of the stored ones. Numbers already stored keep whether they
     * belong to app users.
     */
    internal fun replaceContacts(contacts: List<Contact>) {
        AppDatabase.transaction {
            delete("contact_number_owners", null, null)
            delete("contacts", null, null)
            for (contact in contacts) {
                insertContact(this, contact)
            }
        }
    }

    /** Adds the contact with its numbers. */
    fun addContact(contact: Contact) {
        AppDatabase.transaction { insertContact(this, contact) }
    }

    /** Writes the contact's row and ties its numbers to it. */
    private fun insertContact(db: SQLiteDatabase, contact: Contact) {
        val values = ContentValues()
        values.put("identifire", contact.identifire)
        values.put("name", contact.name)
        values.put("first_name", contact.firstName)
        values.put("last_name", contact.lastName)
        values.put("display_number", contact.displayNumber)
        values.put("pp_uri_suffix", contact.ppUriSuffix)
        values.put("avatar_uri", contact.avatarUri?.toString())
        values.put("is_me", contact.isMe)
        db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        for (number in contact.contactNumbers) {
            val owner = ContentValues()
            owner.put("contact_identifire", contact.identifire)
            owner.put("number_id", save(db, number, false))
            db.insertWithOnConflict("contact_number_owners", null, owner, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /** Deletes the contact (its numbers stay, as other contacts' or chats'); false when it was not stored. */
    fun deleteContact(identifire: String?): Boolean {
        var deleted = 0
        AppDatabase.transaction {
            delete("contact_number_owners", "contact_identifire = ?", arrayOf(identifire))
            deleted = delete("contacts", "identifire = ?", arrayOf(identifire))
        }
        return deleted > 0
    }

    /** Adds the stored number to the contact's numbers. */
    fun addNumberToContact(identifire: String?, number: ContactNumber) {
        val full = number.fullNumber ?: number.number?.let(::digits)
        val where = if (full != null) "full_number = ?" else "full_number IS NULL AND email = ?"
        val id = AppDatabase.db.queryFirst("SELECT id FROM contact_numbers WHERE $where", arrayOf(full ?: number.email)) { c -> c.long("id") } ?: return
        val owner = ContentValues()
        owner.put("contact_identifire", identifire)
        owner.put("number_id", id)
        AppDatabase.db.insertWithOnConflict("contact_number_owners", null, owner, SQLiteDatabase.CONFLICT_IGNORE)
    }

    internal fun hasContacts(): Boolean = AppDatabase.db.queryFirst("SELECT 1 FROM contacts LIMIT 1", arrayOf()) { true } ?: false

    /** The number's digits, the form full numbers are kept in. */
    internal fun digits(number: String): String = number.filter { it.isDigit() }

    private fun numberFromCursor(c: Cursor): ContactNumber {
        val number = ContactNumber()
        number.number = c.str("number")
        number.fullNumber = c.str("full_number")
        number.e164Number = c.str("e164_number")
        number.email = c.str("email")
        number.setZangi(c.int("zangi"))
        number.isPremium = c.bool("premium")
        number.onlineStatus = c.str("online_status")
        return number
    }

    private fun contactFromCursor(c: Cursor): Contact {
        val contact = Contact()
        contact.identifire = c.str("identifire")
        contact.name = c.str("name")
        contact.firstName = c.str("first_name")
        contact.lastName = c.str("last_name")
        contact.displayNumber = c.str("display_number")
        contact.ppUriSuffix = c.str("pp_uri_suffix")
        contact.avatarUri = c.str("avatar_uri")?.let(Uri::parse)
        contact.isMe = c.bool("is_me")
        return contact
    }
}
