/*
 * Robolectric tests that store call records through StorageService, then read them back in two
 * ways: through the recents list on the second page of MainActivity's pager, and through
 * RecentService's grouping. The call helper writes one record. The views helper flattens a view
 * tree so the tests can find the list, the selection bar and texts by type. The first test
 * searches, selects, deletes and clears through the UI and waits for the adapter after each step.
 * The second test checks how consecutive calls are merged into groups.
 */
package com.zalrebex.project.screens.recent

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.services.impl.RecentService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.ExtendedBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The recents tab: the call history grouped, searched, selected and deleted, cleared. */
@RunWith(RobolectricTestRunner::class)
class RecentTabTest {
    /**
     * Noon of the current day, so a call a few seconds earlier still falls on today. yesterday is
     * exactly 24 hours before that, on the previous day.
     */
    private val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
    private val yesterday = today - 24 * 3600 * 1000L

    /**
     * e164Number is the display number with a "+" in front, so "15550001" gives "+15550001". The
     * e-mail is optional and lets the search match on it.
     */
    private fun call(id: String, number: String, status: RecentStatus, time: Long, email: String? = null) =
        StorageService.addRecent(ZangiRecent().apply {
            callId = id; displayNumber = number; e164Number = "+$number"; this.status = status; startTime = time; this.email = email
        })

    /**
     * Collects views depth first with the root first. A view that is not a ViewGroup contributes
     * only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** How the calls of each row went, as the row says it. */
    private fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { (list.getChildAt(it) as RecentItemView).getTvRecentCallCount().text.toString() }

    /**
     * Assumes the latest dialog shown is the confirmation, an androidx AlertDialog; any other
     * dialog makes the cast throw.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun theHistoryIsGroupedSearchedAndDeleted() {
        // Three calls with 15550001 today: two missed, then the newest one incoming.
        call("a1", "15550001", RecentStatus.MISSED, today - 3000)
        call("a2", "15550001", RecentStatus.MISSED, today - 2000)
        call("a3", "15550001", RecentStatus.INCOMING, today - 1000)
        call("b1", "15550002", RecentStatus.OUTGOING, yesterday, "bob@example.com")
        val home = Launcher.launch() as MainActivity
        // Page 1 of the pager is the page that holds the recents list, as the lookup below relies
        // on.
        home.binding.pager.currentItem = 1
        val list = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is RecentAdapter }
        waitFor("the history") { list.childCount == 3 }
        // Newest first: a3 alone as "Incoming", a1 and a2 merged as "Missed (2)", then yesterday's
        // b1.
        assertEquals(listOf("Incoming", "Missed (2)", "Outgoing"), rows(list))

        val search = home.toolbar.menu.findItem(R.id.search_calls)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("bob@", false)
        // "bob@" matches only b1's e-mail, so one row remains; "0001" then matches the two rows of
        // 15550001.
        waitFor("the e-mail's row") { list.adapter!!.itemCount == 1 }
        (search.actionView as SearchView).setQuery("0001", false)
        waitFor("the number's rows") { list.adapter!!.itemCount == 2 }
        search.collapseActionView()
        (search.actionView as SearchView).setQuery("", false)
        waitFor("all rows") { list.adapter!!.itemCount == 3 }

        // A long press selects a row; the selection bar's delete removes its calls.
        waitFor("the rows") { list.childCount == 3 }
        // Child 0 is the newest row, a3's "Incoming", so deleting it leaves two rows.
        list.getChildAt(0).performLongClick()
        // single() fails unless exactly one ExtendedBar sits under containerExtendBar once the row
        // is selected.
        val bar = views(home.binding.containerExtendBar).filterIsInstance<ExtendedBar>().single()
        bar.getItemByTag(1)!!.performClick()
        confirm()
        waitFor("the deleted row") { list.adapter!!.itemCount == 2 }
        // After the delete, the selection bar is removed again.
        assertEquals(0, views(home.binding.containerExtendBar).filterIsInstance<ExtendedBar>().size)

        // Picks the clear item as if it were chosen from the options menu, without opening the
        // menu.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home.toolbar.menu.findItem(R.id.clear_calls))
        confirm()
        waitFor("the empty history") { list.adapter!!.itemCount == 0 }
        // Clearing empties the stored history as well, not only the adapter.
        assertEquals(0, StorageService.getRecentHistory().size)
        assertEquals("No recent calls", views(home.window.decorView).filterIsInstance<TextView>().first { it.text == "No recent calls" }.text)
    }

    @Test
    fun callsGroupByPartyDayAndMissedOrNotInTheirOrder() {
        call("1", "100", RecentStatus.OUTGOING, today - 5000)
        call("2", "100", RecentStatus.INCOMING, today - 4000)
        call("3", "100", RecentStatus.MISSED, today - 3000)
        call("4", "200", RecentStatus.MISSED, today - 2000)
        call("5", "100", RecentStatus.MISSED, today - 1000)
        call("6", "100", RecentStatus.MISSED, yesterday)
        val group = Group().apply { filedUid = "room1"; filedName = "Team" }
        for ((id, status) in listOf("7" to RecentStatus.GROUP_OUTGOING, "8" to RecentStatus.GROUP_OUTGOING, "9" to RecentStatus.MISSED_GROUP_CALL)) {
            StorageService.addRecent(ZangiRecent().apply {
                callId = id; displayNumber = "room1"; groupFiledUid = "room1"; this.group = group; isConferenceCall = true
                // Times go back by the id in seconds, so call 7 is the newest of the three group
                // calls and 9 the oldest.
                this.status = status; startTime = yesterday - id.toLong() * 1000
            })
        }
        // Sorted newest first: 5, 4, 3, 2, 1, 6, 7, 8, 9. Consecutive calls merge only when they
        // share the party and the day and are all missed or all not missed, and a group shows its
        // newest call's status. So 2 and 1 form "100 INCOMING 2", 3 stays apart from 2, 6 stays
        // apart because of its day, and 7 and 8 merge while 9 does not.
        val groups = RecentService.getRecentGroupList(false).map { (it.displayNumber ?: "") + " " + it.status + " " + it.count }
        assertEquals(listOf("100 MISSED 1", "200 MISSED 1", "100 MISSED 1", "100 INCOMING 2", "100 MISSED 1",
            "room1 GROUP_OUTGOING 2", "room1 MISSED_GROUP_CALL 1"), groups)
        // With true there are five entries: 3, 2 and 1 fall into one, and all three room1 calls
        // into one. Missed or not no longer splits a group, while the day still does.
        assertEquals(listOf("100", "200", "100", "100", "room1"), RecentService.getRecentGroupList(true).map { it.displayNumber })
    }
}
