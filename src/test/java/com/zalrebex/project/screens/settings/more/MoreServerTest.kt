package com.zalrebex.project.screens.settings.more

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.BlockListFragment
import com.zalrebex.project.screens.settings.more.settings.PrivacySettingsFragment
import com.zalrebex.project.utils.AlertDialogUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** The More screens that ask the app's server, against a server on this machine and without one. */
@RunWith(RobolectricTestRunner::class)
class MoreServerTest {
    private val username = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The forms the server got, by path. */
    private val received = ConcurrentHashMap<String, String>()

    /** Serves answer (JSON) at path under /appServices and points the app at this server. */
    private fun serve(path: String, answer: String) {
        server.createContext("/appServices/v3/$path/li") { exchange ->
            received[path] = URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8")
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun pointAtServer() {
        server.start()
        setting(ZangiHTTPServices.SERVER_BASE_URL, "http://127.0.0.1:${server.address.port}/appServices")
    }

    private fun setting(key: String, value: String) {
        ZangiConfigurationService.putString(key, value, true)
    }

    /** An address where nothing listens. */
    private val nowhere = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort } + "/appServices"

    @After
    fun stop() = server.stop(0)

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun open(home: Activity, fragment: Class<out androidx.fragment.app.Fragment>): Activity {
        BaseScreen.getScreenService().showFragment(fragment)
        val intent: Intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(com.zalrebex.project.screens.BaseFragmentActivity::class.java, intent).setup().get()
    }

    @Test
    fun theDidNumberTheServerGivesShowsInTheAccountHeader() {
        serve("getdidnumber", """{"ok":true,"body":"37499111222"}""")
        pointAtServer()
        setting(username, "37411000000")
        val home = Launcher.launch() as MainActivity
        val account = home.findViewById<TextView>(R.id.account)
        waitFor("the DID number") { account.text.toString() == "+37499111222" }
        assertEquals("+37499111222", ZangiConfigurationService.getString("DID_NUMBER`com.zalrebex.zangi.core.c.b", ""))
        assertTrue(received["getdidnumber"]!!.contains("username=37411000000"))
    }

    @Test
    fun withoutAServerTheAccountHeaderShowsTheUsersOwnNumber() {
        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        setting(username, "37411000000")
        val home = Launcher.launch() as MainActivity
        val account = home.findViewById<TextView>(R.id.account)
        waitFor("the fallback number") { account.text.toString() == "+37411000000" }
    }

    @Test
    fun theBlockedNumbersComeFromTheServerOrTheScreenSaysItCantReachIt() {
        val home = Launcher.launch() as MainActivity
        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        val offline = open(home, BlockListFragment::class.java)
        val message = offline.findViewById<TextView>(R.id.server_list_message)
        waitFor("the offline message") { message.visibility == View.VISIBLE }
        assertEquals("No internet connection", message.text.toString())

        serve("blockcontacts", """{"ok":true,"body":["+15555550100","+15555550101"]}""")
        pointAtServer()
        val list = open(home, BlockListFragment::class.java).findViewById<RecyclerView>(R.id.server_list)
        waitFor("the list") { list.adapter?.itemCount == 2 }
    }

    @Test
    fun deletingTheAccountSignsOutOnlyOnceTheServerDeletedIt() {
        setting(username, "37411000000")
        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        val home = Launcher.launch() as MainActivity
        val privacy = open(home, PrivacySettingsFragment::class.java)
        fun confirmDelete() {
            privacy.findViewById<View>(R.id.delete_account_list).performClick()
            (AlertDialogUtils.getCurrentDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirmDelete()
        waitFor("the not-connected toast") { ShadowToast.getTextOfLatestToast() == "No internet connection" }
        assertEquals("37411000000", ZangiConfigurationService.getString(username, null))

        serve("deleteuser", """{"ok":true}""")
        pointAtServer()
        confirmDelete()
        waitFor("the sign-out") { ZangiConfigurationService.getString(username, null) == null }
        assertTrue(received["deleteuser"]!!.contains("username=37411000000"))
    }
}
