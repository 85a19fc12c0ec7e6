package com.zalrebex.project.screens.sms

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.items.conversationAdapterItems.MessageDateView
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The chat screen as the user gets it: opened from a screen, its list, sending and receiving with the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @get:Rule
    val server = TestServer()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(chat: ConversationView) = views(chat.requireView()).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Opens the chat with jid as a screen of the home screen does (BaseScreen.startConversation). */
    private fun openChat(home: MainActivity, jid: String): ConversationView {
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(jid)
        val activity = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    private fun stored(jid: String, id: String, time: Long, incoming: Boolean, seen: Boolean = true) = ZangiMessage().apply {
        msgId = id; chat = jid; from = if (incoming) jid else null; to = jid; msg = "text $id"; this.time = time
        isIncoming = incoming; isSeen = seen; status = MessageStatus.delivery
        StorageService.updateMessage(this)
    }

    /** The row of the message with this text, when it is on the screen. */
    private fun row(chat: ConversationView, text: String) =
        views(chat.recyclerView).filterIsInstance<ConversationItemView>().firstOrNull { it.message?.msg == text }

    private fun status(chat: ConversationView, text: String): String? {
        chat.recyclerView.scrollToPosition(chat.conversationAdapter!!.itemCount - 1)
        idle()
        return row(chat, text)?.let { views(it).filterIsInstance<MessageDateView>().single().contentDescription?.toString() }
    }

    @Test
    fun aChatOpensAtItsUnreadMessagesWithDayHeadersAndLoadsOlderPagesOnScroll() {
        server.signInApp()
        val friend = "15550001"
        val today = System.currentTimeMillis() - 60_000
        (0 until 55).forEach { stored(friend, "old$it", today - 86_400_000 - (55 - it) * 60_000L, it % 2 == 0) }
        (0 until 5).forEach { stored(friend, "new$it", today + it, true, seen = false) }
        val chat = openChat(Launcher.launch() as MainActivity, friend)

        val items = chat.conversationAdapter!!.items
        assertEquals(51, items.size)
        assertEquals(MessageType.unread, items[45].messageType)
        val shown = texts(chat)
        assertTrue(shown.toString(), "Unread messages" in shown && "Today" in shown)
        assertEquals(0, MessageDao.countUnread(friend))

        while (chat.recyclerView.canScrollVertically(-1)) {
            chat.recyclerView.scrollBy(0, -2000)
            idle()
        }
        assertEquals(61, items.size)
        assertEquals("text old0", items[0].msg)
        assertTrue("Yesterday" in texts(chat))

        // A message that arrives while the user reads older ones raises the "new messages" banner.
        ZangiMessagingService.getInstance().onMessageReceived(friend, """{"msgId":"late","msg":"late","type":0,"time":${today + 10}}""")
        idle()
        assertEquals(View.VISIBLE, chat.requireView().findViewById<View>(R.id.conversation_info_new_message).visibility)
        assertEquals("late", items.last().msg)
    }

    @Test
    fun aSentTextGoesFromPendingToSentToDeliveredAndTheFriendsAnswerAppears() {
        server.signInApp()
        val friend = server.otherUser()
        val home = Launcher.launch() as MainActivity
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val chat = openChat(home, friend.first)

        // The engine is held busy, so the message waits to go out.
        val engineBusy = CountDownLatch(1)
        MainApplication.projectWrapperExecutor.execute { engineBusy.await() }
        chat.bottomSheet!!.messageInput.setText("hello there")
        chat.bottomSheet!!.sendButton.performClick()
        idle()
        assertEquals("Pending", status(chat, "hello there"))
        engineBusy.countDown()
        waitFor("the sent status") { status(chat, "hello there") == "Sent" }

        val sent = server.poll(friend)[0].asJsonObject
        server.post("senddelivery", server.signedIn(friend) + mapOf("to" to sent.get("from").asString, "msgId" to sent.get("msgId").asString))
        waitFor("the delivered status") { status(chat, "hello there") == "Delivered" }

        val answer = """{"msgId":"a1","msg":"hi back","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to sent.get("from").asString, "msgId" to "a1", "message" to answer))
        waitFor("the answer in the chat") { status(chat, "hi back") != null || row(chat, "hi back") != null }
        assertTrue(row(chat, "hi back")!!.message!!.isIncoming)
    }
}
