/*
 * Checks the More-tab screens that talk to the app's server. The TestServer rule signs the app in,
 * acts as a second user and reports what the server holds. Tests launch the home activity through
 * Launcher, switch its pager to index 2 and open settings screens through open, which builds the
 * activity the home activity was asked to start. Failures come from writing TestServer.nowhere
 * into the configured base URL. slowForPhotoHashes puts a local forwarding server between the app
 * and TestServer to reorder profile uploads. The photo tests drive My account's edit mode through
 * its dialogs and activity results.
 */
package com.zalrebex.project.screens.settings.more

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import com.canhub.cropper.CropImage
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.nowhere
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.BlockListFragment
import com.zalrebex.project.screens.settings.more.settings.PrivacySettingsFragment
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.project.screens.settings.more.settings.ScreenTabItem
import com.zalrebex.project.utils.AlertDialogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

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
        // The screen service makes the home activity start an activity for fragment. Robolectric
        // only records it, so the recorded intent is built into a BaseFragmentActivity by hand.
        BaseScreen.getScreenService().showFragment(fragment)
        val intent: Intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(com.zalrebex.project.screens.BaseFragmentActivity::class.java, intent).setup().get()
    }

    @Test
    fun theDidNumberTheUserBoughtShowsInTheAccountHeader() {
        val me = server.signInApp()
        // The app's saved password is paired with me so the test can call the server as the app's
        // user.
        val user = me to ZangiConfigurationService.getString(TestServer.PASSWORD, null)!!
        // The server's DID page is called as the user first, so there is a DID for the header to
        // show.
        server.http("/page/did?username=$me&token=${user.second}", emptyMap())
        val did = server.post("getdidnumber", server.signedIn(user)).get("body").asString
        // Pager index 2 is the More tab, which holds the account header.
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        val account = home.findViewById<TextView>(R.id.account)
        waitFor("the DID number") { account.text.toString() == "+$did" }
        // The header value is also kept in the configuration store, with the plus sign.
        assertEquals("+$did", ZangiConfigurationService.getString("DID_NUMBER`com.zalrebex.zangi.core.c.b", ""))
    }

    @Test
    fun inviteFriendsSharesTheServersInvitationLink() {
        val me = server.signInApp()
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        // Walks the view tree depth first, listing each view before its children.
        fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // Looked up on each call because the rows do not exist yet when the activity is launched.
        fun row() = views(home.window.decorView).filterIsInstance<ScreenTabItem>().firstOrNull { it.itemText!!.text == "Invite friends" }
        waitFor("the More rows") { row() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a row takes no tap in its first second
        row()!!.performClick()
        var chooser: Intent? = null
        // waitFor only reports a condition, so the chooser is kept in chooser from inside the
        // check. Other started intents are taken off the queue and dropped on the way.
        waitFor("the share sheet") { shadowOf(home).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The shared text sits in the chooser's inner intent. Its link is built from the server's
        // base address and the user's number.
        assertEquals("Let's talk for free on this app! Join me here: ${server.base}/invite?number=$me",
            chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun hidingTheOnlineStatusIsToldToTheServersPresence() {
        val me = server.signInApp()
        val friend = server.otherUser()
        val home = Launcher.launch()
        // Asks the server, as the friend, for the presence of me and reads the status of the first
        // entry.
        fun status() = server.post("usercheck", server.signedIn(friend) + ("numbers" to me)).getAsJsonArray("body")[0].asJsonObject.get("status").asString
        waitFor("the user online") { status() == "online" }
        val onlineSwitch = open(home, PrivacySettingsFragment::class.java).findViewById<View>(R.id.check_box_on_line_status)
        // The first click hides the online status and the second shows it again, and the server's
        // side is checked after each.
        onlineSwitch.performClick()
        waitFor("the user hidden") { status() == "offline" }
        onlineSwitch.performClick()
        waitFor("the user online again") { status() == "online" }
    }

    @Test
    fun withoutAServerTheAccountHeaderShowsTheUsersOwnNumber() {
        // With no server, the header falls back to the number saved under the username key.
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
        // A reachable server with no blocked numbers gives the empty-list message.
        waitFor("the server's empty list") { message.text.toString() == "Nothing here yet" }

        // The base URL changes after the first screen has loaded, and a second screen is opened so
        // its request goes to the unreachable address.
        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        val offline = open(home, BlockListFragment::class.java).findViewById<TextView>(R.id.server_list_message)
        waitFor("the offline message") { offline.visibility == View.VISIBLE }
        assertEquals("No internet connection", offline.text.toString())
    }

    @Test
    fun deletingTheAccountSignsOutOnlyOnceTheServerDeletedIt() {
        val me = server.signInApp()
        val user = me to ZangiConfigurationService.getString(TestServer.PASSWORD, null)!!
        // The real base URL is kept so it can be restored after the first, failing attempt.
        val base = ZangiConfigurationService.getString(ZangiHTTPServices.SERVER_BASE_URL, null)!!
        setting(ZangiHTTPServices.SERVER_BASE_URL, nowhere)
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        val privacy = open(home, PrivacySettingsFragment::class.java)
        // Taps delete and confirms it in the app's dialog. It runs twice, once without a server
        // and once with one.
        fun confirmDelete() {
            privacy.findViewById<View>(R.id.delete_account_list).performClick()
            (AlertDialogUtils.getCurrentDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirmDelete()
        waitFor("the not-connected toast") { ShadowToast.getTextOfLatestToast() == "No internet connection" }
        // After the failed delete, the user is still signed in on the device.
        assertEquals(me, ZangiConfigurationService.getString(username, null))

        setting(ZangiHTTPServices.SERVER_BASE_URL, base)
        confirmDelete()
        // A successful delete clears the saved username, and that is how the sign-out is detected.
        waitFor("the sign-out") { ZangiConfigurationService.getString(username, null) == null }
        // The server refuses the old credentials afterwards, so the account is gone there too.
        assertEquals("401 Unauthorized", server.post("getdidnumber", server.signedIn(user)).get("message").asString)
    }

    @Test
    fun myRecentCallsOpensTheSitesLoginForTheUsersNumberWithoutThePassword() {
        val me = server.signInApp()
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        val account = open(home, ScreenMyAccount::class.java)
        account.findViewById<View>(R.id.my_recent_calls).performClick()
        // The row starts an activity for a site address, not an app screen.
        val site = shadowOf(account).nextStartedActivity.data!!
        assertEquals("/en/home/login", site.path)
        // The username query value only has to be a tail of the user's number.
        assertTrue(me.endsWith(site.getQueryParameter("username")!!))
        assertEquals("recents", site.getQueryParameter("uri_string"))
        // The saved password must not appear anywhere in the address.
        assertFalse(ZangiConfigurationService.getString(TestServer.PASSWORD, null)!! in site.toString())
    }

    /** My account, opened from the More tab, in edit mode. */
    private fun myAccount(): Activity {
        val home = (Launcher.launch() as MainActivity).apply { binding.pager.currentItem = 2 }
        // The edit_profile menu item switches My account into edit mode; pickPhotoAndSave clicks
        // it again to save.
        return open(home, ScreenMyAccount::class.java).also { shadowOf(it).clickMenuItem(R.id.edit_profile) }
    }

    /** Taps the photo, agrees to share it and picks row of the photo menu (1 choose, 2 delete). */
    private fun photoMenu(account: Activity, row: Int) {
        account.findViewById<View>(R.id.edit_photo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each idle lets the dialog opened by the previous click appear before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(row)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun takingAPhotoInMyAccountAsksForTheCameraWhichTheManifestDeclares() {
        server.signInApp()
        val account = myAccount()
        photoMenu(account, 0)
        // Choosing the first row asks at run time for the camera permission and no other.
        assertEquals(listOf(android.Manifest.permission.CAMERA), shadowOf(account).lastRequestedPermission.requestedPermissions.toList())
        // The permission must also be in the app's manifest, because Android never grants a
        // run-time request for an undeclared permission.
        val declared = account.packageManager.getPackageInfo(account.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(android.Manifest.permission.CAMERA in declared)
    }

    /** Chooses a green photo from the gallery and crops it as the cropper answers; then saves the profile. */
    private fun pickPhotoAndSave(account: Activity) {
        // Granting the media permission ahead of time keeps the gallery choice from stopping at a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        photoMenu(account, 1)
        // A 40 by 30 all-green PNG, so the friend's copy can be checked by its size and by any
        // pixel.
        val photo = File.createTempFile("photo", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val screen = shadowOf(account)
        // Answers the gallery activity with the photo's path in the extra the app reads.
        screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("com.zalrebex.dial.PHOTO_URI", photo.path))
        // Both URIs name the same file, and the crop rectangle covers the whole 40 by 30 image, so
        // the saved photo keeps its size.
        val cropped = CropImage.ActivityResult(Uri.fromFile(photo), Uri.fromFile(photo), null, FloatArray(8), Rect(0, 0, 40, 30), 0, Rect(0, 0, 40, 30), 1)
        screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped))
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking edit_profile again leaves edit mode and saves the profile with the new photo.
        screen.clickMenuItem(R.id.edit_profile)
    }

    /** The photo address a friend's profileget for the user names. */
    private fun photoSeenBy(friend: Pair<String, String>, me: String): String =
        server.post("profileget", server.signedIn(friend) + ("number" to me)).getAsJsonObject("body").get("img")?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    /**
     * A network to the server on which the profile sends that carry a photo hash (not an address)
     * come a second late; the app's requests go through it. sends counts the profile sends through.
     */
    private fun slowForPhotoHashes(sends: AtomicInteger): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // HttpServer's default executor runs handlers on its single dispatcher thread, so a
        // sleeping request would hold up the next one. A cached pool lets the address send
        // overtake the delayed hash send.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes()
            val profile = exchange.requestURI.path.endsWith("/profileedit/li")
            // A profile send with no img=http value in its form is held for a second before it
            // goes on.
            if (profile && !String(form).contains("img=http")) Thread.sleep(1000)
            // Path and query are appended to the server's base, and every request is forwarded as
            // a POST.
            val forward = (URL(server.base + exchange.requestURI).openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true }
            forward.outputStream.use { it.write(form) }
            val answer = forward.inputStream.readBytes()
            // Counted only after the server has answered, so a count of two means both profile
            // sends reached it.
            if (profile) sends.incrementAndGet()
            exchange.sendResponseHeaders(forward.responseCode, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
        // Port 0 took a free port. The app's base URL now points here, so every app request passes
        // through this server until it stops.
        setting(ZangiHTTPServices.SERVER_BASE_URL, "http://127.0.0.1:${address.port}/appServices")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoSavedInMyAccountIsWhatFriendsFetchFromTheAddressInTheProfile() {
        val me = server.signInApp()
        val friend = server.otherUser()
        val account = myAccount()
        // Saving sends the profile with the photo's hash, then with its address once uploaded: the address stays.
        val sends = AtomicInteger()
        val network = slowForPhotoHashes(sends)
        pickPhotoAndSave(account)
        // Both sends must have reached the server before the network stops and the profile is
        // read.
        waitFor("the two profile sends") { sends.get() == 2 }
        network.stop(0)
        // Friends see the uploaded file's address, not the hash that was sent first and delivered
        // late.
        assertTrue(photoSeenBy(friend, me).startsWith(server.base + "/files/"))
        // Native graphics mode encodes and decodes the PNG for real, so size and colour survive
        // the round trip. Pixel 20,15 is the image's centre.
        val fetched = URL(photoSeenBy(friend, me)).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(40 to 30, fetched.width to fetched.height)
        assertEquals(Color.GREEN, fetched.getPixel(20, 15))
    }

    @Test
    fun aPhotoDeletedInMyAccountIsNoLongerInTheProfileFriendsGet() {
        val me = server.signInApp()
        val friend = server.otherUser()
        val account = myAccount()
        pickPhotoAndSave(account)
        // The photo is first saved and seen with its address, so its later removal can be
        // observed.
        waitFor("the photo's address") { photoSeenBy(friend, me).startsWith(server.base + "/files/") }
        // Edit mode again, delete from the photo menu, then a second click to save the profile
        // without the photo.
        shadowOf(account).clickMenuItem(R.id.edit_profile)
        photoMenu(account, 2)
        shadowOf(account).clickMenuItem(R.id.edit_profile)
        waitFor("the profile without a photo") { photoSeenBy(friend, me).isEmpty() }
        // The user's own photo file is also gone from the device.
        assertEquals(false, ZangiProfileServiceImpl.getInstance().isFileExist(me, true))
    }
}
