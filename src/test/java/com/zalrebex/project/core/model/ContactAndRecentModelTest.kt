/*
 * Plain JUnit checks of the contact and call-history models. A contact becomes internal once any
 * of its numbers is flagged as an app user. Contacts sort by their displayed name. A history group
 * is keyed on its conference id for group calls and on its E.164 number otherwise.
 */
package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactAndRecentModelTest {

    @Test
    fun aContactIsInternalWhenOneOfItsNumbersIsAnAppUser() {
        val contact = Contact().apply { firstName = "Ann"; lastName = "Lee" }
        val plain = ContactNumber().apply { number = "555" }
        contact.addContactNumberObject(plain)
        // Only the plain number is attached so far, so the contact is not internal; setZangi(1) on
        // the next number changes that.
        assertFalse(contact.isInternal)
        val appUser = ContactNumber().apply { number = "777"; setZangi(1) }
        contact.addContactNumberObject(appUser)
        assertTrue(contact.isInternal)
        assertEquals(listOf(appUser), contact.onlyZangiNumbersList)
        // Adding a number links it back to its contact, and the number's displayName is built from
        // the contact's first and last names.
        assertSame(contact, appUser.firstContact)
        assertEquals("Ann Lee", appUser.displayName)
    }

    @Test
    fun contactsSortByTheShownNameIgnoringCase() {
        val bob = Contact().apply { name = "bob" }
        val alice = Contact().apply { name = "Alice" }
        val numberOnly = Contact().apply { displayNumber = "+100" }
        val sorted = listOf(bob, numberOnly, alice).sorted()
        // The number-only contact displays "+100", and '+' comes before letters, so that contact
        // sorts first.
        assertEquals(listOf("+100", "Alice", "bob"), sorted.map { it.displayName })
    }

    @Test
    fun aHistoryRowIsMatchedOnTheGroupIdForGroupCallsAndOnE164Otherwise() {
        val call = ZangiRecentGroup().apply { addRecent(ZangiRecent().apply { displayNumber = "055"; e164Number = "+37455"; callId = "c1" }) }
        assertEquals("+37455", call.e164NumberOrConferenceId)
        assertEquals("c1", call.callId)
        val groupCall = ZangiRecentGroup().apply {
            addRecent(ZangiRecent().apply { displayNumber = "room-7"; e164Number = "+1"; isConferenceCall = true })
            addRecent(ZangiRecent())
        }
        // Because the recent is marked as a conference call, its displayNumber "room-7" is
        // returned instead of its e164 "+1".
        assertEquals("room-7", groupCall.e164NumberOrConferenceId)
        // count includes the empty recent as well.
        assertEquals(2, groupCall.count)
    }
}
