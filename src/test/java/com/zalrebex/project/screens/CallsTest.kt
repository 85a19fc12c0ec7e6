/*
 * Plays calls between the app's user and other users over the TestServer. The other side's signals
 * are posted to callsignal and what reaches it is read back by polling, while the app's screens
 * are driven with Robolectric clicks. Helpers start the home screen on a tab once registered,
 * build the call screen from the intent the home screen started, open a chat row's avatar menu,
 * and hand out the friend's events one at a time in arrival order. The tests cover microphone and
 * camera asks, outgoing and incoming calls, the in-call panel, missed calls with their badge and
 * notification, and calls that come in during another call.
 */
package com.zalrebex.project.screens

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.adapter.RecentAdapter
import com.google.gson.JsonObject
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.answerPermissions
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.push.NotificationController
import com.zalrebex.project.screens.sms.ZChatAvatarMenuContainer
import com.zalrebex.project.screens.sms.ZChatAvatarMenuScreen
import com.zalrebex.project.services.call_service_foreground.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Calls between the app's user and a second user, played over HTTP through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule
    val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * me is the app user's id from signInApp. friend is a second user: its first value is its id,
     * and the whole pair is passed to the server calls that act as it.
     */
    private lateinit var me: String
    private lateinit var friend: Pair<String, String>

    @Before
    fun setUp() {
        // The home screen's ask for the contacts and notifications is answered: the calls' asks are the tests'.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        me = server.signInApp()
        friend = server.otherUser()
    }

    /**
     * Flattens a view tree depth first: the root, then each child's subtree in child order.
     * Callers use it to search a screen by type or text.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Waits for registration, then turns the pager to tab. Tab 0 holds the chats list that
     * avatarMenu searches, and tab 1, the default, holds the recents list.
     */
    private fun home(tab: Int = 1): ActivityController<MainActivity> {
        @Suppress("UNCHECKED_CAST")
        val home = Launcher.start() as ActivityController<MainActivity>
        waitFor("the registration") { SignalingService.isRegistered }
        home.get().binding.pager.currentItem = tab
        return home
    }

    /**
     * Events polled for the friend but not yet checked. One poll can bring several events, so they
     * are kept here in arrival order.
     */
    private val friendsEvents = ArrayDeque<JsonObject>()

    /** What the friend's side gets next: the signal's type and its call id. */
    private fun friendGets(): Pair<String, String> {
        // Polls only when nothing is left over, so an event from an earlier poll is returned
        // before newer ones.
        if (friendsEvents.isEmpty()) waitFor("the friend's event") { server.poll(friend).forEach { friendsEvents.add(it.asJsonObject) }; friendsEvents.isNotEmpty() }
        val event = friendsEvents.removeFirst()
        // An event with type "call_invite" and callId "c1" comes back as ("call_invite", "c1").
        return event.get("type").asString to event.get("callId").asString
    }

    private fun nextCallScreen(home: MainActivity): ActivityController<CallingFragmentActivity> {
        // peek leaves the started intent in place, so the line below can still take it to build
        // the call screen.
        waitFor("the call screen") { shadowOf(home).peekNextStartedActivity()?.component?.className == CallingFragmentActivity::class.java.name }
        return Robolectric.buildActivity(CallingFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup()
    }

    /**
     * Posts a signal such as "invite", "ringing", "accept", "decline" or "hangup" for callId. It
     * is sent to me from the given user, which is the friend by default.
     */
    private fun friendSends(signal: String, callId: String, from: Pair<String, String> = friend) =
        server.post("callsignal", server.signedIn(from) + mapOf("signal" to signal, "callId" to callId, "to" to me))

    /**
     * Reads the call screen's state line, such as "Calling", "Ringing", "Incoming call", a
     * two-digit timer like 00:05, or "Call ended".
     */
    private fun state(screen: Activity) = screen.findViewById<TextView>(R.id.call_state).text.toString()

    /** The avatar menu of the chats tab's row of jid (a friend who wrote: the app made the chat). */
    private fun avatarMenu(home: MainActivity, jid: String): ZChatAvatarMenuContainer {
        // The chats list is the RecyclerView whose adapter is a ChatSearchAdapter; first throws if
        // the screen has none.
        val list = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is ChatSearchAdapter }
        var row: ConversationListItem? = null
        waitFor("the chat of $jid") {
            // Each try measures and lays out the list at 480 by 2000 pixels by hand, so its rows
            // exist, then looks for the row whose conversation has this jid.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 2000)
            row = views(list).filterIsInstance<ConversationListItem>().firstOrNull { it.conversation?.conversationJid == jid }
            row != null
        }
        // The menu takes taps once its animation (and the last one's) is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // row is a captured var, so !! is needed even though waitFor returns only once row is set.
        row!!.avatarImageView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The runtime may collect garbage while the menu is open (it does under load): its buttons still work.
        System.gc()
        // The menu is found among the views the shadow window manager holds, not inside the
        // activity's view tree. single() fails if no menu is open, or more than one.
        return Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ZChatAvatarMenuScreen>().single().chatContainer!!
    }

    /** user writes to the app's user, whose app makes their chat. */
    private fun writesToMe(user: Pair<String, String>) {
        // The message id is "hi" followed by the user's id, so each user's greeting has its own
        // id.
        val hi = """{"msgId":"hi${user.first}","msg":"hi","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(user) + mapOf("to" to me, "msgId" to "hi${user.first}", "message" to hi))
    }

    /**
     * Finds through server.heard a call_invite among the events for user. Callers read its from,
     * video and callId fields.
     */
    private fun invite(user: Pair<String, String>) = server.heard(user) { it.get("type").asString == "call_invite" }

    @Test
    fun theChatsTabsAvatarMenuCallsAFriendOnceTheMicrophoneIsAllowedAndVideoCallsAnother() {
        // The microphone starts out denied, so the first tap only asks for it. That ask is
        // answered with nothing granted, which leaves no call screen and no session.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val other = server.otherUser()
        val home = home(0).get()
        writesToMe(friend)
        writesToMe(other)

        avatarMenu(home, friend.first).callButton!!.performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(home))
        assertEquals(null, shadowOf(home).peekNextStartedActivity())
        assertFalse(AVSession.hasActiveSession())

        // The second tap asks again, and this time RECORD_AUDIO is passed as granted, after which
        // the call screen opens.
        avatarMenu(home, friend.first).callButton!!.performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(home, Manifest.permission.RECORD_AUDIO))
        val screen = nextCallScreen(home)
        assertEquals("Calling", state(screen.get()))
        assertEquals(me, invite(friend).get("from").asString)
        screen.get().findViewById<View>(R.id.call_hang_up).performClick()
        // The call counts as ended once AVSession holds no sessions.
        waitFor("the end of the call") { AVSession.size == 0 }

        // The video call goes to the other user, whose chat has its own row. It asks for the
        // camera and the microphone together, in that order.
        avatarMenu(home, other.first).videoButton!!.performClick()
        val cameraAndMicrophone = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertEquals(cameraAndMicrophone.toList(), answerPermissions(home, *cameraAndMicrophone))
        nextCallScreen(home)
        val video = invite(other)
        assertEquals("true", video.get("video").asString)
        // The other user declines, which ends the video call without it being answered.
        friendSends("decline", video.get("callId").asString, other)
        waitFor("the end of the video call") { AVSession.size == 0 }
    }

    @Test
    fun contactInfosCallAsksForTheMicrophoneAndOnceAllowedCalls() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val home = home(0).get()
        writesToMe(friend)
        avatarMenu(home, friend.first).infoButton!!.performClick()
        // The info button starts ContactInfoActivity from the home screen, and its intent is used
        // to build that screen.
        val info = Robolectric.buildActivity(ContactInfoActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The call button is the first TextView whose text is exactly "Call".
        views(info.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Call" }.performClick()
        // No session exists before the microphone ask is answered. The invite goes out only after
        // RECORD_AUDIO is granted.
        assertFalse(AVSession.hasActiveSession())
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(info, Manifest.permission.RECORD_AUDIO))
        val call = invite(friend)
        assertEquals(me, call.get("from").asString)
        friendSends("decline", call.get("callId").asString)
        waitFor("the end of the call") { AVSession.size == 0 }
    }

    @Test
    fun aCallFromTheRecentsTabRingsIsAnsweredAndLandsInTheRecents() {
        // Stores an earlier incoming call from the friend, so the recents list already has a row
        // with a call button when the app starts.
        StorageService.addRecent(ZangiRecent().apply {
            callId = "earlier"; displayNumber = friend.first; startTime = 1000; status = RecentStatus.INCOMING
        })
        val home = home()
        val list = views(home.get().window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is RecentAdapter }
        waitFor("the recents row") { list.findViewById<View>(R.id.recent_call_button) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        list.findViewById<View>(R.id.recent_call_button).performClick()

        val screen = nextCallScreen(home.get())
        assertEquals("Calling", state(screen.get()))
        // The first event the friend gets must be the invite. Its call id is used for all the
        // friend's replies.
        val (invite, callId) = friendGets()
        assertEquals("call_invite", invite)
        friendSends("ringing", callId)
        waitFor("ringing") { state(screen.get()) == "Ringing" }
        friendSends("accept", callId)
        // Once the call is accepted, the state line turns into a running two-digit timer.
        waitFor("the call's time") { state(screen.get()).matches(Regex("\\d\\d:\\d\\d")) }

        // Leaving the call screen keeps the call: the home screen shows the in-call panel.
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        // Pausing and resuming the home screen lets it show the in-call panel for the call that is
        // still going on.
        home.pause().resume()
        val panel = home.get().callItemTopPanel
        waitFor("the in-call panel") { panel.visibility == View.VISIBLE }
        panel.muteCallButton!!.performClick()
        // Muting from the panel acts on the call's session, which is checked through AVSession.
        assertTrue(AVSession.getSession(callId)!!.isMuted)
        panel.callEndButton!!.performClick()

        assertEquals("call_hangup" to callId, friendGets())
        // The list then holds two rows: the call stored before the test and this one.
        waitFor("the call in the recents") { list.adapter!!.itemCount == 2 }
        // The call made here is recorded as OUTGOING, next to the INCOMING one stored before.
        assertEquals(RecentStatus.OUTGOING, StorageService.getRecentByCallId(callId)!!.status)
        waitFor("the panel to go") { panel.visibility == View.GONE }
        assertFalse(AVSession.hasActiveSession())
    }

    @Test
    fun theInCallPanelShownAgainWhileItHidesStaysShown() {
        val panel = home().get().callItemTopPanel
        // The panel is shown, hidden and shown again without waiting, so the second show comes
        // while the hide is still running. After 600 ms the panel must be fully shown, with alpha
        // 1 and no offset.
        panel.showWithAnimation(false)
        panel.hideWithAnimation()
        panel.showWithAnimation(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(1f, panel.alpha)
        assertEquals(0f, panel.translationY)
    }

    /** The friend calls the app's user; the call's id. */
    private fun friendCalls(callId: String): String {
        friendSends("invite", callId)
        return callId
    }

    @Test
    fun anIncomingCallIsAnsweredOnTheCallScreenAndAnotherIsDeclined() {
        val home = home()
        val callId = friendCalls("c1")
        val screen = nextCallScreen(home.get())
        assertEquals("Incoming call", state(screen.get()))
        screen.get().findViewById<View>(R.id.call_answer).performClick()
        // Answering makes the app send ringing first and then accept, and the friend gets them in
        // that order.
        assertEquals("call_ringing" to callId, friendGets())
        assertEquals("call_accept" to callId, friendGets())
        waitFor("the call's time") { state(screen.get()).matches(Regex("\\d\\d:\\d\\d")) }
        friendSends("hangup", callId)
        waitFor("the end of the call") { state(screen.get()) == "Call ended" }
        // Once the call has ended it is recorded as an INCOMING recent.
        waitFor("the call in the recents") { StorageService.getRecentByCallId(callId)?.status == RecentStatus.INCOMING }

        friendCalls("c2")
        val second = nextCallScreen(home.get())
        // Declining sends ringing and then decline, leaves no session and adds no missed call to
        // the badge count.
        second.get().findViewById<View>(R.id.call_decline).performClick()
        assertEquals("call_ringing" to "c2", friendGets())
        assertEquals("call_decline" to "c2", friendGets())
        assertFalse(AVSession.hasActiveSession())
        assertEquals(0, BadgeManager.missedCallsCount)
    }

    @Test
    fun answeringAsksForTheMicrophoneAndRefusedTheCallRingsOnAndIsDeclined() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val home = home()
        friendCalls("c6")
        val screen = nextCallScreen(home.get())
        // Ringing goes out as soon as the call arrives, before any tap.
        assertEquals("call_ringing" to "c6", friendGets())
        screen.get().findViewById<View>(R.id.call_answer).performClick()
        // Answering without the microphone only asks for it, and the state stays "Incoming call".
        // With RECORD_AUDIO granted, the accept goes out.
        assertEquals("Incoming call", state(screen.get()))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(screen.get(), Manifest.permission.RECORD_AUDIO))
        assertEquals("call_accept" to "c6", friendGets())
        friendSends("hangup", "c6")
        waitFor("the end of the call") { !AVSession.hasActiveSession() }

        // The microphone is denied again for the second call, whose ask is then answered with
        // nothing granted.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        friendCalls("c7")
        val second = nextCallScreen(home.get())
        assertEquals("call_ringing" to "c7", friendGets())
        second.get().findViewById<View>(R.id.call_answer).performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(second.get()))
        assertEquals("Incoming call", state(second.get()))
        // With the ask refused, the call keeps ringing until it is declined by hand.
        second.get().findViewById<View>(R.id.call_decline).performClick()
        assertEquals("call_decline" to "c7", friendGets())
        assertFalse(AVSession.hasActiveSession())
    }

    @Test
    fun aCallNobodyAnswersInTheBackgroundIsAMissedCallWithItsBadgeAndNotification() {
        val home = home()
        home.pause().stop()
        friendCalls("c3")
        // In the background the incoming call starts a service, and the call screen is not started
        // from the home screen.
        waitFor("the incoming call's service") { shadowOf(app).peekNextStartedService() != null }
        @Suppress("DEPRECATION")
        val ringing = shadowOf(app).nextStartedService.getParcelableExtra<Notification>(ForegroundService.NOTIFICATION)!!
        assertTrue(ringing.fullScreenIntent != null)
        assertEquals(null, shadowOf(home.get()).peekNextStartedActivity()?.component)

        friendSends("hangup", "c3")
        // A hang-up before anyone answers turns the call into a MISSED recent, and the badge
        // counts it once.
        waitFor("the missed call") { StorageService.getRecentByCallId("c3")?.status == RecentStatus.MISSED }
        assertEquals(1, BadgeManager.missedCallsCount)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitFor("the missed-call notification") { shadowOf(notifications).getNotification(NotificationController.MISSED_CALL_ID) != null }
        home.start().resume()
        // Once the home screen is back, the badge of tab 1, the recents tab, shows the one missed
        // call.
        waitFor("the recents tab's badge") { home.get().tabLayout.getTabAt(1)!!.badge?.number == 1 }
    }

    @Test
    fun aCallDuringAnotherIsMissedAndAFinishedCallAnnouncedAgainIsDeclined() {
        home()
        friendCalls("c4")
        assertEquals("call_ringing" to "c4", friendGets())
        val other = server.otherUser()
        // A second user calls while c4 is still ringing. c5 gets no session and is stored as
        // MISSED.
        server.post("callsignal", server.signedIn(other) + mapOf("signal" to "invite", "callId" to "c5", "to" to me))
        waitFor("the busy line's missed call") { StorageService.getRecentByCallId("c5")?.status == RecentStatus.MISSED }
        assertEquals(null, AVSession.getSession("c5"))

        friendSends("hangup", "c4")
        waitFor("the first call's end") { !AVSession.hasActiveSession() }
        // After c4 has ended, the same call id announced again is declined at once, and no session
        // is made for it.
        friendCalls("c4")
        assertEquals("call_decline" to "c4", friendGets())
        assertEquals(null, AVSession.getSession("c4"))
    }
}
