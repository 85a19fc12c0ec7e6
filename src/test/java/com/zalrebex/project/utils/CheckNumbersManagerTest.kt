/*
 * Shows that tapping a group's row in the recents list sends its members' numbers to the test
 * server and stores the answer. The friend is made through otherUser and given a profile, and its
 * number ends marked with its profile kept. The number 15550077 stays unmarked. Setup goes through
 * a server post, the contact-number table and a stored recent, then the home screen is launched
 * and the single row is clicked.
 */
package com.zalrebex.project.utils

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.Launcher
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening a group's info from the recents checks which of its members' numbers are the app's users. */
@RunWith(RobolectricTestRunner::class)
class CheckNumbersManagerTest {
    @get:Rule
    val server = TestServer()

    /**
     * Returns a depth-first list of root and all its descendants. A view that is not a ViewGroup
     * contributes only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun theGroupsNumbersAreCheckedWithTheServer() {
        val me = server.signInApp()
        val friend = server.otherUser()
        // The friend's profile is edited on the server with the friend's signed-in fields plus a
        // first and last name, so the later lookup has a first name to compare.
        server.post("profileedit", server.signedIn(friend) + mapOf("firstName" to "Zoe", "lastName" to "Ray"))
        // Both numbers are put into the contact-number table, so getContactNumber below returns a
        // row for each, including the unmarked one that is read with !!.
        ContactNumberDao.createContactNumberIfNeeded(friend.first, null)
        ContactNumberDao.createContactNumberIfNeeded("15550077", null)
        val group = Group().apply {
            filedUid = "room1"; filedName = "Team"
            // The group has three members: me, the friend, and the number 15550077.
            allMembers = listOf(GroupMember(me, MemberRole.OWNER), GroupMember(friend.first, MemberRole.MEMBER), GroupMember("15550077", MemberRole.MEMBER))
        }
        StorageService.addRecent(ZangiRecent().apply {
            callId = "g1"; displayNumber = "room1"; groupFiledUid = "room1"; this.group = group; isConferenceCall = true
            status = RecentStatus.GROUP_OUTGOING; startTime = 1000
        })
        val home = Launcher.launch()
        // The recents list is the RecyclerView under the window's decor view whose adapter is a
        // RecentAdapter.
        val list = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is RecentAdapter }
        waitFor("the group's row") { list.childCount == 1 }
        list.getChildAt(0).performClick()

        // The number is marked, then its profile kept, in the background.
        waitFor("the friend's number checked") { StorageService.getContactNumber(friend.first)?.isZangi == true && ZangiProfileServiceImpl.getInstance().getUserProfile(friend.first) != null }
        assertEquals("Zoe", ZangiProfileServiceImpl.getInstance().getUserProfile(friend.first)!!.firstName)
        assertFalse(StorageService.getContactNumber("15550077")!!.isZangi)
    }
}
