/*
 * Drives the room-members screen under Robolectric against the test server. A group recent and its
 * conversation are stored first, then the screen is opened through BaseFragmentActivity by the
 * fragment's class name. Each switch is clicked, and the test waits until the row's progress view
 * is gone before reading its result. A role change is checked in three places: the pending request
 * in RoomManager, the adapter's loading flag and the stored group. The second test watches the
 * moment between the server's answer being posted to the main thread and its being run there.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.BaseFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The room-members screen: member admin switches, all admins, search, pending until the server answers. */
@RunWith(RobolectricTestRunner::class)
class RoomMembersTest {
    @get:Rule
    val server = TestServer()

    @Test
    fun adminsChangeThroughTheServerAndWaitForItsAnswer() {
        // There are three members: me as OWNER, and friend and other as MEMBER, so the switches
        // for friend and other start unchecked.
        val me = server.signInApp()
        val friend = server.otherUser().first
        val other = server.otherUser().first
        // The same uid, room1, is used for the recent, for its group and for the conversation
        // below, so all three refer to one room.
        StorageService.addRecent(ZangiRecent().apply {
            callId = "g1"; displayNumber = "room1"; groupFiledUid = "room1"; isConferenceCall = true; status = RecentStatus.GROUP_OUTGOING; startTime = 1000
            group = Group().apply {
                filedUid = "room1"; filedName = "Team"; this.me = GroupMember(me, MemberRole.OWNER)
                allMembers = arrayListOf(this.me, GroupMember(friend, MemberRole.MEMBER), GroupMember(other, MemberRole.MEMBER))
            }
        })
        // The conversation is handed to RoomManager before the activity is built, because setup()
        // runs the fragment's creation right away.
        RoomManager.setConversation(StorageService.createOrGetConversationForGroup("room1"))
        // setup() takes the activity through create, start and resume, and the activity hosts the
        // fragment class named under FRAGMENT_CLASS.
        val screen = Robolectric.buildActivity(BaseFragmentActivity::class.java, Intent(MainApplication.mainContext, BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, RoomMembersFragment::class.java.name)).setup().get()
        val fragment = screen.supportFragmentManager.fragments.filterIsInstance<RoomMembersFragment>().single()
        val list = fragment.requireView().let { (it as RoomMembersView).recyclerView }
        // row finds a row whose title begins with the number, and it throws NoSuchElementException
        // if no laid-out row matches.
        fun row(number: String) = (0 until list.childCount).map { list.getChildAt(it) as RoomMemberRow }.first { it.title.text.startsWith(number) }
        // Four rows are expected: the all-admins row at index 0 and one row for each of the three
        // members.
        waitFor("the members") { list.childCount == 4 }
        assertEquals("All members are admins", (list.getChildAt(0) as RoomMemberRow).title.text)
        assertFalse(row(friend).toggle.isChecked)

        // The friend's switch: pending until the server answers, then an admin.
        row(friend).toggle.performClick()
        // While the change-role request for friend is in flight, checkRequest is true and the
        // adapter marks friend's item as loading.
        assertTrue(RoomManager.checkRequest("room1", GroupCommand.changeRole, friend))
        assertTrue(fragment.model.adapter!!.itemInfo.first { it.number == friend }.isLoading)
        // The progress view going back to GONE marks the end of the request, and only then are the
        // switch and the stored role read.
        waitFor("the server's answer") { row(friend).progress.visibility == View.GONE }
        assertTrue(row(friend).toggle.isChecked)
        assertEquals(MemberRole.ADMIN, StorageService.getGroup("room1")!!.allMembers.first { it.memberJid == friend }.memberType)

        // Without the server the switch goes back.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        row(other).toggle.performClick()
        waitFor("the failed request") { row(other).progress.visibility == View.GONE }
        // The failed request leaves the switch as it was before the click, which is unchecked.
        assertFalse(row(other).toggle.isChecked)
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, server.base + "/appServices", true)

        // Search by number.
        fragment.model.onSearchTextChanged("+" + other.takeLast(6))
        waitFor("the search") { list.childCount == 2 }
        fragment.model.onSearchTextChanged("")
        waitFor("all rows") { list.childCount == 4 }

        // All admins: only the switch stays, checked once the server agrees.
        (list.getChildAt(0) as RoomMemberRow).toggle.performClick()
        waitFor("all admins") { list.childCount == 1 && (list.getChildAt(0) as RoomMemberRow).progress.visibility == View.GONE }
        assertTrue((list.getChildAt(0) as RoomMemberRow).toggle.isChecked)
        assertEquals(AdminState.ALL_ADMIN, StorageService.getGroup("room1")!!.configuration.adminState)
    }

    @Test
    fun theServersAnswerIsKeptWhenItIsHandedToTheScreensNotBefore() {
        val me = server.signInApp()
        // The group is saved directly through ConversationDao with no recent, and it holds only
        // me.
        ConversationDao.saveGroup(Group().apply { filedUid = "room2"; this.me = GroupMember(me, MemberRole.OWNER); allMembers = arrayListOf(this.me) })
        val conversation = StorageService.createOrGetConversationForGroup("room2")!!
        // Idling first runs whatever was posted while the conversation was created, so the loop
        // below only sees work posted after changeALLAdminSettings.
        shadowOf(Looper.getMainLooper()).idle()
        RoomManager.changeALLAdminSettings(conversation, AdminState.ALL_ADMIN)
        // Once the answer waits for the main thread, a screen still finds the request pending and the old state kept
        // (it shows the pending change as the opposite of the kept state).
        val end = System.nanoTime() + 60_000_000_000L
        while (shadowOf(Looper.getMainLooper()).isIdle && System.nanoTime() < end) Thread.sleep(10)
        // At this point the changeRoleAll request is still pending and the stored adminState is
        // still NONE.
        assertTrue(RoomManager.checkRequest("room2", GroupCommand.changeRoleAll))
        assertEquals(AdminState.NONE, conversation.group.configuration.adminState)
        waitFor("the answer kept") { conversation.group.configuration.adminState == AdminState.ALL_ADMIN }
    }
}
