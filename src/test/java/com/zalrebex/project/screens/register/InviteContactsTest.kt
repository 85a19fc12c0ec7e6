/*
 * Robolectric tests of InviteContactsFragment, the page LoginActivity shows after registration,
 * running against the TestServer rule and a phone book installed by PhoneBook. Before each test,
 * phone() installs Ann, Bob (two numbers) and Carl, grants SMS and notification permissions, and
 * empties the SMS record. invitePage drives LoginActivity to the page and fills the login and page
 * fields. tap and search then let the main looper run so both lists catch up. The SentSms shadow
 * records every SMS sent, so the tests can compare the numbers and bodies once the floating button
 * ends the first run.
 */
package com.zalrebex.project.screens.register

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.PhoneBook
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.answerPermissions
import com.zalrebex.project.TestServer.Companion.nowhere
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSmsManager
import java.time.Duration

/** The invite page, the last page of LoginActivity, on the phone's contacts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InviteContactsTest.SentSms::class])
class InviteContactsTest {

    /**
     * The server rule; signInApp and otherUser create the users whose numbers go into links and
     * the phone book.
     */
    @get:Rule
    val server = TestServer()

    /**
     * Both fields are set by invitePage, and reading either one earlier throws.
     */
    private lateinit var login: LoginActivity
    private lateinit var page: InviteContactsFragment

    @Before
    fun phone() {
        // Ann and Carl with one number, Bob with two.
        PhoneBook.install(listOf("1", "Ann Lee", "+37455111111"), listOf("2", "Bob Stone", "+37455222222"),
            listOf("2", "Bob Stone", "+37455333333"), listOf("3", "Carl", "+15550100"))
        // SEND_SMS is granted so invites go out without a prompt; the permission test denies
        // POST_NOTIFICATIONS again on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        // sent lives in a companion object and so outlasts each test; it is cleared here to start
        // each test empty.
        SentSms.sent.clear()
    }

    /** The page as LoginActivity shows it once RegistrationActivity reports the registration done; the user answers what it asks for with ask. */
    private fun invitePage(contacts: Int = 3, ask: () -> Unit = {}): InviteContactsFragmentView {
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
        // Hands back RESULT_OK for whichever activity REGISTER_OK started, as if registration had
        // succeeded.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivity, Activity.RESULT_OK, null)
        waitFor("the invite page") { (login.supportFragmentManager.fragments.firstOrNull() as? InviteContactsFragment)?.view != null }
        page = login.supportFragmentManager.fragments.first() as InviteContactsFragment
        // ask runs before the wait on the contacts, so a permission prompt can be answered before
        // the list can fill.
        ask()
        // The page's own view is the second child of mainView.
        val view = page.mainView.getChildAt(1) as InviteContactsFragmentView
        // The default of 3 rows is Ann, Bob and Carl: Bob's two numbers make one row.
        waitFor("the phone's contacts") { names(view.verticalRecyclerView).size == contacts }
        return view
    }

    /**
     * Reads only rows that are laid out. A row is either a TextView or a ViewGroup whose first
     * child is the name's TextView.
     */
    private fun names(list: RecyclerView): List<String> = (0 until list.childCount).map {
        val row = list.getChildAt(it)
        ((row as? TextView) ?: (row as ViewGroup).getChildAt(0) as TextView).text.toString()
    }

    private fun tap(list: RecyclerView, position: Int) {
        // Fails with a null holder if the position is not laid out yet.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    private fun search(text: String) {
        (page.toolBar.menu.findItem(1).actionView as SearchView).setQuery(text, false)
        settle()
    }

    /** Lets the lists lay out what changed. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    @Test
    fun theUserInvitesPickedContactsBySmsWithTheirLinkAndTheFirstRunEnds() {
        // me is the number the invite link carries after "number=".
        val me = server.signInApp()
        val view = invitePage()
        assertEquals(listOf("Ann Lee", "Bob Stone", "Carl"), names(view.verticalRecyclerView))
        // Ann has one number, so a tap picks her straight into the horizontal strip.
        tap(view.verticalRecyclerView, 0)
        assertEquals(listOf("Ann Lee"), names(view.horizontalRecyclerView))

        search("bo")
        assertEquals(listOf("Bob Stone"), names(view.verticalRecyclerView))
        tap(view.verticalRecyclerView, 0)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Bob has two numbers, so a chooser opens; item 1 is his second number, +37455333333,
        // which is the one sent below.
        chooser.listView.performItemClick(null, 1, 1)
        // Clearing the search brings back every row and keeps both picks.
        search("")
        assertEquals(listOf("Ann Lee", "Bob Stone", "Carl"), names(view.verticalRecyclerView))
        assertEquals(listOf("Ann Lee", "Bob Stone"), names(view.horizontalRecyclerView))

        view.floatingActionButton.performClick()
        waitFor("the first run to end") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Ann and Bob are sent in the order they were picked.
        assertEquals(listOf("+37455111111", "+37455333333"), SentSms.sent.map { it.first })
        // Every body carries the invite link built from the server base and me.
        assertTrue(SentSms.sent.all { it.second.contains("${server.base}/invite?number=$me") })
    }

    @Test
    fun contactsPickedBeforeASearchAreInvitedWhileItNarrowsTheList() {
        server.signInApp()
        val view = invitePage()
        tap(view.verticalRecyclerView, 0)
        search("carl")
        assertEquals(listOf("Carl"), names(view.verticalRecyclerView))
        tap(view.verticalRecyclerView, 0)
        // Ann, picked before the search narrowed the list to Carl, stays in the strip.
        assertEquals(listOf("Ann Lee", "Carl"), names(view.horizontalRecyclerView))

        view.floatingActionButton.performClick()
        waitFor("the first run to end") { login.isFinishing }
        assertEquals(listOf("+37455111111", "+15550100"), SentSms.sent.map { it.first })
    }

    @Test
    fun aContactTakenOffTheStripDuringASearchIsNotInvited() {
        server.signInApp()
        val view = invitePage()
        tap(view.verticalRecyclerView, 0)
        search("carl")
        tap(view.verticalRecyclerView, 0)
        // The strip's first entry is Ann; taking her off leaves only Carl, who is the only one
        // sent.
        tap(view.horizontalRecyclerView, 0)
        assertEquals(listOf("Carl"), names(view.horizontalRecyclerView))
        search("")

        view.floatingActionButton.performClick()
        waitFor("the first run to end") { login.isFinishing }
        assertEquals(listOf("+15550100"), SentSms.sent.map { it.first })
    }

    @Test
    fun aContactWithSeveralNumbersIsPickedOnlyThroughTheChooserAndTheButtonShowsWhileAnyIsPicked() {
        // No signInApp, and the base URL points nowhere, so there is no link to send.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, nowhere, true)
        val view = invitePage()
        // The button stays hidden while nothing is picked.
        assertEquals(View.GONE, view.floatingActionButton.visibility)

        tap(view.verticalRecyclerView, 1)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val rows = chooser.listView.adapter
        // Reads the chooser's rows from its adapter, one number per row.
        val numbers = (0 until rows.count).map { (rows.getView(it, null, chooser.listView) as TextView).text.toString() }
        assertEquals(listOf("+37455222222", "+37455333333"), numbers)
        // Cancelling the chooser picks neither number.
        chooser.cancel()
        assertEquals(View.GONE, view.floatingActionButton.visibility)

        tap(view.verticalRecyclerView, 2)
        // Carl has one number, so no dialog opens; the latest dialog is still the cancelled
        // chooser.
        assertFalse(ShadowDialog.getLatestDialog()!!.isShowing)
        assertEquals(View.VISIBLE, view.floatingActionButton.visibility)
        assertEquals(listOf("Carl"), names(view.horizontalRecyclerView))
        // A second tap unpicks Carl, which hides both the button and the empty strip.
        tap(view.verticalRecyclerView, 2)
        assertEquals(View.GONE, view.floatingActionButton.visibility)
        assertEquals(View.GONE, view.horizontalRecyclerView.visibility)

        // Without the server's link, the page sends nothing and the first run still ends.
        tap(view.verticalRecyclerView, 2)
        view.floatingActionButton.performClick()
        waitFor("the first run to end") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertNull(SentSms.sent.firstOrNull())
    }

    @Test
    fun theFirstRunAsksForThePhonesContactsAndOnceAllowedOffersOnlyThePeopleWhoDontUseTheApp() {
        server.signInApp()
        // Two users of the app; the first value of each pair is their number.
        val friends = List(2) { server.otherUser().first }
        // Replaces the phone book from phone(): Ann and Bob now carry the numbers of app users.
        PhoneBook.install(listOf("1", "Ann Lee", "+" + friends[0]), listOf("2", "Bob Stone", "+" + friends[1]), listOf("3", "Carl", "+15550100"))
        val asked = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        // Denied so that the page has to ask for both.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*asked.toTypedArray())
        // Only Carl is left to list, hence 1. answerPermissions returns what was asked, and that
        // must match both permissions in this order.
        val page = invitePage(1) { assertEquals(asked, answerPermissions(login, *asked.toTypedArray())) }
        assertEquals(listOf("Carl"), names(page.verticalRecyclerView))
    }

    /** Every SMS the app sends, not just the last one; one part each, as there is no telephony service here. */
    @Implements(SmsManager::class)
    class SentSms : ShadowSmsManager() {
        @Implementation
        fun divideMessage(text: String): ArrayList<String> = arrayListOf(text)

        @Implementation
        override fun sendMultipartTextMessage(to: String, sc: String?, parts: ArrayList<String>, sent: ArrayList<PendingIntent>?,
                                              delivered: ArrayList<PendingIntent>?) {
            // Keeps the number and the joined text. The sent and delivered intents are never
            // fired.
            SentSms.sent += to to parts.joinToString("")
        }

        companion object {
            /**
             * Shared by every instance of the shadow, so all sends land in one list.
             */
            val sent = mutableListOf<Pair<String, String>>()
        }
    }
}
