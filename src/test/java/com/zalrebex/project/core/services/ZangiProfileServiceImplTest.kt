/*
 * These tests check ZangiProfileServiceImpl's in-memory profile map, the updating of a profile
 * from sync, and the user's own profile. The last test runs end to end: it uses the TestServer
 * rule and the launched app. A second user uploads a photo through a signed URL and points their
 * profile at it. After that user sends a message, the test waits until the chats list row for that
 * user shows the photo's colour.
 */
package com.zalrebex.project.core.services

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.items.ConversationListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ZangiProfileServiceImplTest {
    private val service = ZangiProfileServiceImpl.getInstance()

    /**
     * TestServer is applied as a JUnit rule around each test, and the rule's helpers supply users,
     * requests and waits.
     */
    @get:Rule
    val server = TestServer()

    @Test
    fun theProfileCacheReturnsWhatWasPutUnderThatKey() {
        val profile = Profile("37411111111")
        service.putProfileInMap("+37411111111", profile)
        service.putProfileInMap("+37422222222", null)

        assertSame(profile, service.getProfileFromMap("+37411111111"))
        // Keys are matched exactly, so the same number without its plus finds nothing.
        assertNull(service.getProfileFromMap("37411111111"))
        // A null profile can be stored, and it reads back as null.
        assertNull(service.getProfileFromMap("+37422222222"))
    }

    @Test
    fun aSyncedProfileIsKeptUnderItsNumberWithOrWithoutPlusAndNamesTheUser() {
        val posted = mutableListOf<String?>()
        NotificationCenter.addObserver(this, NotificationType.PROFILE_CHANGED) {
            posted += (it as Intent).getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER")
        }
        service.putProfileInMap("+37433333333", Profile("37433333333"))
        try {
            // Arguments are first name, last name, image hash and number. The notification's extra
            // carries the number without its plus.
            service.updateProfileFromSync("Ani", "Petrosyan", "hash1", "+37433333333")
        } finally {
            NotificationCenter.removeObserver(this)
        }

        assertEquals(listOf("37433333333"), posted)
        // After the sync, the entry put under "+37433333333" is no longer in the map.
        assertNull(service.getProfileFromMap("+37433333333"))
        // getUserProfile finds the synced profile by the bare number and carries the hash as img.
        assertEquals("hash1", service.getUserProfile("37433333333")!!.img)
        // First and last name are joined with one space. When the profile is null, the number that
        // was passed in is returned as is.
        assertEquals("Ani Petrosyan", ZangiProfileServiceImpl.setNameByProfile(service.getUserProfile("+37433333333"), "+37433333333"))
        assertEquals("+37444444444", ZangiProfileServiceImpl.setNameByProfile(service.getUserProfile("+37444444444"), "+37444444444"))
    }

    @Test
    fun theUsersOwnProfileIsKeptAlsoAsTheProfileOfTheirNumberUntilForgotten() {
        val mine = Profile("37455555555").apply { firstName = "Me" }
        service.setMyProfile(mine)
        assertEquals("Me", service.myProfile!!.firstName)
        // The own profile is also found through getUserProfile under the number with a plus.
        assertEquals("Me", service.getUserProfile("+37455555555")!!.displayName)

        service.setMyProfile(null)
        assertNull(service.myProfile)
    }

    /**
     * Flattens the view tree depth-first, with each parent listed before its children.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The colour in the middle of the avatar the chats list shows for jid's chat, or null without a picture. */
    private fun avatarColor(home: MainActivity, jid: String): Int? {
        // The list is measured and laid out at 480×2000 px by hand so that its rows get bound
        // without a real screen.
        val list = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is ChatSearchAdapter }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        val row = views(list).filterIsInstance<ConversationListItem>().firstOrNull { it.conversation?.conversationJid == jid }
        // Gives null when no row is bound for the jid yet or when the avatar drawable is not a
        // bitmap.
        val picture = (row?.avatarImageView?.drawable as? BitmapDrawable)?.bitmap ?: return null
        // The centre pixel is read, for example (30, 30) for a 60×60 picture.
        return picture.getPixel(picture.width / 2, picture.height / 2)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFriendsPhotoInTheirProfileShowsAsTheirAvatarInTheChatsListOnceTheyWrite() {
        val me = server.signInApp()
        val friend = server.otherUser()
        // The first entry of the body array is the signed address that the PNG is uploaded to.
        val address = server.post("getsignedurllist", server.signedIn(friend) + ("keys" to "image.png")).getAsJsonArray("body")[0].asString
        (URL(address).openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            // A 60×60 PNG filled with Color.BLUE, so that the centre pixel of the avatar can be
            // compared with it.
            outputStream.use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertEquals(200, responseCode)
        }
        // The friend's profile now names them Zoe and points at the uploaded image.
        server.post("profileedit", server.signedIn(friend) + mapOf("firstName" to "Zoe", "img" to address))
        val home = Launcher.launch() as MainActivity
        // The friend's message is sent only once the engine is registered.
        waitFor("the engine's registration") { RegistrationService.isConnected }

        val hello = """{"msgId":"p1","msg":"hello","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "p1", "message" to hello))
        // The loop waits until the app has loaded the profile, fetched and decoded the photo, and
        // bound the row, so that its centre is exactly blue.
        waitFor("the friend's photo in the chats list") { avatarColor(home, friend.first) == Color.BLUE }
        assertEquals("Zoe", service.getUserProfile(friend.first)!!.displayName)
    }
}
