package com.zalrebex.project.screens.media

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ConversationView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar

/** The chat's media as the user gets it: the shared-media grid, GIFs, the location picker, a PDF's preview. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val server = TestServer()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Opens the chat with jid as a screen of the home screen does (BaseScreen.startConversation). */
    private fun openChat(jid: String): ConversationView {
        val home = Launcher.launch() as MainActivity
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(jid)
        val activity = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        idle()
        return activity.get().supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    private fun picture(name: String) = File.createTempFile(name, ".png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun stored(jid: String, id: String, type: MessageType, time: Long, path: String? = null) = ZangiMessage().apply {
        msgId = id; chat = jid; from = jid; to = jid; messageType = type; this.time = time; filePath = path
        isIncoming = true; isSeen = true; status = MessageStatus.delivery
        StorageService.updateMessage(this)
    }

    private fun time(year: Int, month: Int, day: Int) = Calendar.getInstance().apply { set(year, month, day, 12, 0) }.timeInMillis

    @Test
    fun theChatsSharedMediaMenuShowsItsPicturesVideosAndFilesNewestFirstByMonthAndATapOpensOne() {
        server.signInApp()
        val friend = "15550002"
        val photo = picture("photo")
        stored(friend, "video", MessageType.video, time(2026, Calendar.MARCH, 2), picture("clip").path)
        stored(friend, "photo", MessageType.image, time(2026, Calendar.MARCH, 9), photo.path)
        stored(friend, "text", MessageType.text, time(2026, Calendar.APRIL, 1))
        stored(friend, "doc", MessageType.file, time(2026, Calendar.APRIL, 3), File.createTempFile("doc", ".pdf").path)
        stored("15550003", "elsewhere", MessageType.image, time(2026, Calendar.APRIL, 4), photo.path)
        val chat = openChat(friend)

        shadowOf(chat.requireActivity()).clickMenuItem(R.id.conversation_menu_shared_media)
        val media = Robolectric.buildActivity(SharedMediaActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        idle()
        assertEquals(listOf(null, "doc", null, "photo", "video"), media.adapter.data.map { it.msgId })
        val headers = views(media.recyclerView).filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf("April 2026", "March 2026"), headers)

        val viewer = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/*")
        shadowOf(media.packageManager).addResolveInfoForIntent(viewer, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" }
        })
        media.recyclerView.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(viewer.data, shadowOf(media).nextStartedActivity.data)
    }
}
