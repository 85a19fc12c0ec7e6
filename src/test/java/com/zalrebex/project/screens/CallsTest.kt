package com.zalrebex.project.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.signal.AVSession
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
import java.time.Duration

/** Calls between the app's user and a second user, played over HTTP through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule
    val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var me: String
    private lateinit var friend: Pair<String, String>

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        me = server.signInApp()
        friend = server.otherUser()
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun home(): ActivityController<MainActivity> {
        @Suppress("UNCHECKED_CAST")
        val home = Launcher.start() as ActivityController<MainActivity>
        waitFor("the registration") { SignalingService.isRegistered }
        return home
    }

    /** What the friend's side gets next: the signal's type and its call id. */
    private fun friendGets(): Pair<String, String> {
        val event = server.poll(friend)[0].asJsonObject
        return event.get("type").asString to event.get("callId").asString
    }

    private fun friendSends(signal: String, callId: String) =
        server.post("callsignal", server.signedIn(friend) + mapOf("signal" to signal, "callId" to callId, "to" to me))

    private fun state(screen: Activity) = screen.findViewById<TextView>(R.id.call_state).text.toString()

    @Test
    fun aCallFromTheRecentsTabRingsIsAnsweredAndLandsInTheRecents() {
        StorageService.addRecent(ZangiRecent().apply {
            callId = "earlier"; displayNumber = friend.first; startTime = 1000; status = RecentStatus.INCOMING
        })
        val home = home()
        val list = views(home.get().window.decorView).filterIsInstance<RecyclerView>().first()
        waitFor("the recents row") { list.findViewById<View>(R.id.recent_call_button) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        list.findViewById<View>(R.id.recent_call_button).performClick()

        val screen = Robolectric.buildActivity(CallingFragmentActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        assertEquals("Calling", state(screen.get()))
        val (invite, callId) = friendGets()
        assertEquals("call_invite", invite)
        friendSends("ringing", callId)
        waitFor("ringing") { state(screen.get()) == "Ringing" }
        friendSends("accept", callId)
        waitFor("the call's time") { state(screen.get()).matches(Regex("\\d\\d:\\d\\d")) }

        // Leaving the call screen keeps the call: the home screen shows the in-call panel.
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        home.pause().resume()
        val panel = home.get().callItemTopPanel
        waitFor("the in-call panel") { panel.visibility == View.VISIBLE }
        panel.muteCallButton!!.performClick()
        assertTrue(AVSession.getSession(callId)!!.isMuted)
        panel.callEndButton!!.performClick()

        assertEquals("call_hangup" to callId, friendGets())
        waitFor("the call in the recents") { list.adapter!!.itemCount == 2 }
        assertEquals(RecentStatus.OUTGOING, StorageService.getRecentByCallId(callId)!!.status)
        waitFor("the panel to go") { panel.visibility == View.GONE }
        assertFalse(AVSession.hasActiveSession())
    }
}
