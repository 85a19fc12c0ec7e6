/*
 * Places a group in the recents, launches the home screen and taps the group's call button, then
 * follows the call through the server. It covers the invites and hang-ups members hear, the
 * Calling, Ringing and timed states, the members strip, and the picker shown for too many members.
 * groupInTheRecents stores the group and its recent, grants audio and taps the call button.
 * groupCallWithTwoFriends adds the sign-in and builds the calling activity from the intent the
 * home screen started. Member signals are posted to the server as those users, so the app handles
 * them as it would real members.
 */
package com.zalrebex.project.screens.groupcall

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.screens.CallingFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A group call started from the recents tab: the members called, their strip and the speaker, and the unpaid member limit. */
@RunWith(RobolectricTestRunner::class)
class GroupCallTest {
    @get:Rule
    val server = TestServer()

    /**
     * Every view under root, root first, depth first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** A group of me and members, with an earlier group call in the recents; the home screen, registered. */
    private fun groupInTheRecents(me: String, members: List<String>): MainActivity {
        // The group room1 holds me as admin and each of members as a member. The recent ties to it
        // by groupFiledUid and is an outgoing conference call, and the test waits for its row's
        // call button.
        val group = Group().apply {
            filedUid = "room1"; filedName = "Team"; this.me = GroupMember(me, MemberRole.ADMIN)
            allMembers = listOf(GroupMember(me, MemberRole.ADMIN)) + members.map { GroupMember(it, MemberRole.MEMBER) }
        }
        StorageService.addRecent(ZangiRecent().apply {
            callId = "g0"; displayNumber = "room1"; groupFiledUid = "room1"; this.group = group; isConferenceCall = true
            status = RecentStatus.GROUP_OUTGOING; startTime = 1000
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = Launcher.launch() as MainActivity
        waitFor("the registration") { SignalingService.isRegistered }
        // Page 1 is selected before the recents list is searched and its call button awaited.
        home.binding.pager.currentItem = 1
        val list = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is RecentAdapter }
        waitFor("the group's row") { list.findViewById<View>(R.id.recent_call_button) != null }
        list.findViewById<View>(R.id.recent_call_button).performClick()
        return home
    }

    /** A group call the user started from the recents tab with two friends: its call screen and the friends. */
    private fun groupCallWithTwoFriends(): Pair<ActivityController<CallingFragmentActivity>, List<Pair<String, String>>> {
        val me = server.signInApp()
        val friends = listOf(server.otherUser(), server.otherUser())
        val home = groupInTheRecents(me, friends.map { it.first })
        // Waits until the home screen recorded the start of CallingFragmentActivity, then builds
        // it from that intent; setup brings it to resumed.
        waitFor("the call screen") { shadowOf(home).peekNextStartedActivity()?.component?.className == CallingFragmentActivity::class.java.name }
        return Robolectric.buildActivity(CallingFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup() to friends
    }

    @Test
    fun aGroupCallFromTheRecentsTabCallsTheMembersAndShowsThemOnTheCallScreen() {
        val (call, friends) = groupCallWithTwoFriends()
        val screen = call.get()
        val invite = server.heard(friends[0]) { true }
        assertEquals("call_invite", invite.get("type").asString)
        assertEquals("room1", invite.get("roomId").asString)
        // The strip shows two members, both friends; the user is not among them.
        assertEquals(2, views(screen.window.decorView).filterIsInstance<ConferenceCallMembersBottomView>().single().membersAdapter!!.itemCount)
        val speaker = screen.findViewById<Button>(R.id.call_speaker)
        speaker.performClick()
        assertEquals("Speaker on", speaker.text)

        // It rings until a member answers, then its time counts from the answer.
        val callId = invite.get("callId").asString
        val state = screen.findViewById<TextView>(R.id.call_state)
        // A ringing signal from one member turns the state from Calling to Ringing.
        server.post("groupcallsignal", server.signedIn(friends[0]) + mapOf("signal" to "ringing", "callId" to callId))
        waitFor("the ringing") { state.text != "Calling" }
        assertEquals("Ringing", state.text)
        // Acceptance marks the session accepted with a start time above 0, after which the state
        // shows elapsed time from 00:00.
        server.post("groupcallsignal", server.signedIn(friends[0]) + mapOf("signal" to "accept", "callId" to callId))
        waitFor("the answered call") { AVSession.getSession(callId)?.isAccepted == true && AVSession.getSession(callId)!!.startRelativeTime > 0 }
        waitFor("the call's time") { state.text != "Ringing" }
        assertEquals("00:00", state.text)
        // Two seconds of main-looper time move the shown time to 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("00:02", state.text)
        screen.findViewById<View>(R.id.call_hang_up).performClick()
        // Up to three polls of the second friend's events are flattened and searched for a
        // call_hangup; first throws if none arrives in those polls.
        val hangUp = generateSequence { server.poll(friends[1]).map { it.asJsonObject } }.take(3).flatten().first { it.get("type").asString == "call_hangup" }
        assertEquals(callId, hangUp.get("callId").asString)
        // The recent stored under the call's id stays GROUP_OUTGOING.
        assertEquals(RecentStatus.GROUP_OUTGOING, StorageService.getRecentByCallId(callId)!!.status)
    }

    @Test
    fun aMembersDeclineLeavesTheCallWithTheOneWhoAnsweredUntilTheUserHangsUp() {
        val (call, friends) = groupCallWithTwoFriends()
        val screen = call.get()
        // The app's ringing tells the members that the server's call-back of the user was answered, before they act.
        val callId = server.heard(friends[0]) { it.get("type").asString == "call_ringing" }.get("callId").asString
        server.post("groupcallsignal", server.signedIn(friends[0]) + mapOf("signal" to "accept", "callId" to callId))
        // The elvis keeps the wait polling while the session does not exist yet.
        waitFor("the answered call") { (AVSession.getSession(callId)?.startRelativeTime ?: 0L) > 0 }

        // The other member declines: it leaves the members' strip, and the call goes on with the one who answered.
        server.post("groupcallsignal", server.signedIn(friends[1]) + mapOf("signal" to "decline", "callId" to callId))
        val strip = views(screen.window.decorView).filterIsInstance<ConferenceCallMembersBottomView>().single().membersAdapter!!
        // The decline leaves one member on the strip, the friend who answered. The session stays
        // active and the state still matches a mm:ss clock.
        waitFor("the member's leaving") { strip.itemCount == 1 }
        assertEquals(friends[0].first, strip.getMembers().single().fullNumber)
        assertTrue(AVSession.getSession(callId)!!.isCallActive)
        assertTrue(Regex("\\d\\d:\\d\\d").matches(screen.findViewById<TextView>(R.id.call_state).text))

        // The user's hang-up ends it for the one left.
        screen.findViewById<View>(R.id.call_hang_up).performClick()
        assertEquals(callId, server.heard(friends[0]) { it.get("type").asString == "call_hangup" }.get("callId").asString)
        assertFalse(AVSession.hasActiveSession())
        // The calling activity is destroyed after the assertions.
        call.destroy()
    }

    @Test
    fun aGroupOverTheUnpaidLimitOpensThePickerOfThreeMembers() {
        val me = server.signInApp()
        // Five members, 100001 to 100005, go over the limit, so the tap opens the
        // GroupMembersFragment picker instead of calling.
        val home = groupInTheRecents(me, (1..5).map { "10000$it" })
        waitFor("the member picker") { home.supportFragmentManager.findFragmentByTag(GroupMembersFragment.TAG)?.view != null }
        val boxes = views(home.supportFragmentManager.findFragmentByTag(GroupMembersFragment.TAG)!!.requireView()).filterIsInstance<CheckBox>()
        assertEquals(5, boxes.size)
        // Clicking all five boxes leaves only three checked, and no session has started.
        boxes.forEach { it.performClick() }
        assertEquals(3, boxes.count { it.isChecked })
        assertTrue(AVSession.size == 0)
    }
}
