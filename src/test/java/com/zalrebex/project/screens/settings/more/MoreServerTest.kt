package com.zalrebex.project.screens.settings.more

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.nowhere
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.BlockListFragment
import com.zalrebex.project.screens.settings.more.settings.PrivacySettingsFragment
import com.zalrebex.project.screens.settings.more.settings.ScreenTabItem
import com.zalrebex.project.utils.AlertDialogUtils
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The More screens that ask the app's server, against the server stand-in and without a server. */
@RunWith(RobolectricTestRunner::class)
class MoreServerTest {
    private val username = TestServer.USERNAME

    @get:Rule
    val server = TestServer()

    private fun setting(key: String, value: String) {
        ZangiConfigurationService.putString(key, value, true)
    }

    private fun open(home: Activity, fragment: Class<out androidx.fragment.app.Fragment>): Activity {
        BaseScreen.getScreenService().showFragment(fragment)
        val intent: Intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(com.zalrebex.project.screens.BaseFragmentActivity::class.java, intent).setup().get()
    }

    @Test
    fun theDidNumberTheUserBoughtShowsInTheAccountHeader() {
        val me = server.signInApp()
        val user = me to ZangiConfigurationService.getString(TestServer.PASSWORD, null)!!
        server.http("/page/did?username=$me&token=${user.second}", emptyMap())
        val did = server.post("getdidnumber", server.signedIn(user)).get("body").asString
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        val account = home.findViewById<TextView>(R.id.account)
        waitFor("the DID number") { account.text.toString() == "+$did" }
        assertEquals("+$did", ZangiConfigurationService.getString("DID_NUMBER`com.zalrebex.zangi.core.c.b", ""))
    }

    @Test
    fun inviteFriendsSharesTheServersInvitationLink() {
        val me = server.signInApp()
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun row() = views(home.window.decorView).filterIsInstance<ScreenTabItem>().firstOrNull { it.itemText!!.text == "Invite friends" }
        waitFor("the More rows") { row() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a row takes no tap in its first second
        row()!!.performClick()
        var chooser: Intent? = null
        waitFor("the share sheet") { shadowOf(home).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        assertEquals("Let's talk for free on this app! Join me here: ${server.base}/invite?number=$me",
            chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun hidingTheOnlineStatusIsToldToTheServersPresence() {
        val me = server.signInApp()
        val friend = server.otherUser()
        val home = Launcher.launch()
        fun status() = server.post("usercheck", server.signedIn(friend) + ("numbers" to me)).getAsJsonArray("body")[0].asJsonObject.get("status").asString
        waitFor("the user online") { status() == "online" }
        val onlineSwitch = open(home, PrivacySettingsFragment::class.java).findViewById<View>(R.id.check_box_on_line_status)
        onlineSwitch.performClick()
        waitFor("the user hidden") { status() == "offline" }
        onlineSwitch.performClick()
        waitFor("the user online again") { status() == "online" }
    }

    @Test
    fun withoutAServerTheAccountHeaderShowsTheUsersOwnNumber() {
        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        setting(username, "37411000000")
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        val account = home.findViewById<TextView>(R.id.account)
        waitFor("the fallback number") { account.text.toString() == "+37411000000" }
    }

    @Test
    fun theBlockedNumbersComeFromTheServerOrTheScreenSaysItCantReachIt() {
        server.signInApp()
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        val message = open(home, BlockListFragment::class.java).findViewById<TextView>(R.id.server_list_message)
        waitFor("the server's empty list") { message.text.toString() == "Nothing here yet" }

        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        val offline = open(home, BlockListFragment::class.java).findViewById<TextView>(R.id.server_list_message)
        waitFor("the offline message") { offline.visibility == View.VISIBLE }
        assertEquals("No internet connection", offline.text.toString())
    }

    @Test
    fun deletingTheAccountSignsOutOnlyOnceTheServerDeletedIt() {
        val me = server.signInApp()
        val user = me to ZangiConfigurationService.getString(TestServer.PASSWORD, null)!!
        val base = ZangiConfigurationService.getString(ZangiHTTPServices.SERVER_BASE_URL, null)!!
        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        val privacy = open(home, PrivacySettingsFragment::class.java)
        fun confirmDelete() {
            privacy.findViewById<View>(R.id.delete_account_list).performClick()
            (AlertDialogUtils.getCurrentDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirmDelete()
        waitFor("the not-connected toast") { ShadowToast.getTextOfLatestToast() == "No internet connection" }
        assertEquals(me, ZangiConfigurationService.getString(username, null))

        setting(ZangiHTTPServices.SERVER_BASE_URL, base)
        confirmDelete()
        waitFor("the sign-out") { ZangiConfigurationService.getString(username, null) == null }
        assertEquals("401 Unauthorized", server.post("getdidnumber", server.signedIn(user)).get("message").asString)
    }
}
