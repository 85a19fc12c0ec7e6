/*
 * These tests send messages and receipts end to end between the app's signed-in user and a second
 * user. The second user acts through TestServer's HTTP calls, while the app goes through its
 * messaging engine. Each test signs in, launches the app, and waits for
 * RegistrationService.isConnected before traffic that needs the engine. It then polls
 * StorageService or the packets the server hands to the second user. Outgoing messages follow a
 * fixed order: storeOutgoingMessage, optionally addToChat, then sendMessagePacket.
 */
package com.zalrebex.project.core.services.impl

import android.content.Intent
import com.google.gson.JsonParser
import com.zalrebex.project.Launcher
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Messages and receipts between the app's user and a second user (played over HTTP), through the engine and the server. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @get:Rule
    val server = TestServer()

    /**
     * Reads the stored status, or null while the message is not stored yet.
     */
    private fun status(msgId: String) = StorageService.getMessageById(msgId)?.status

    @Test
    fun messagesArriveInTheChatAndReceiptsComeBack() {
        val me = server.signInApp()
        val friend = server.otherUser()
        val changed = mutableListOf<String?>()
        // Records the chat jid of each CONVERSATION_CHANGED intent.
        NotificationCenter.addObserver(this, NotificationType.CONVERSATION_CHANGED) { changed += (it as Intent).getStringExtra("com.zalrebex.dial.c_jid") }
        Launcher.launch()
        waitFor("the engine's registration") { RegistrationService.isConnected }

        val message = """{"msgId":"m1","msg":"hello","type":0,"time":1000}"""
        // The message body is the JSON the app parses, and "ok" is the server's answer to the
        // post.
        assertTrue(server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "m1", "message" to message)).get("ok").asBoolean)
        // The wait needs both the stored message and a change notice for the friend's chat.
        waitFor("the message in the chat") { StorageService.getMessageById("m1") != null && friend.first in changed }
        val received = StorageService.getMessageById("m1")!!
        assertEquals("hello", received.msg)
        assertTrue(received.isIncoming)
        assertEquals("hello", StorageService.getConversationItemByChat(friend.first)!!.lastMessage)
        // The first packet the friend receives is the delivery receipt for m1, which the app sends
        // on its own.
        val delivery = server.heard(friend) { true }
        assertEquals("delivery", delivery.get("type").asString)
        assertEquals("m1", delivery.get("msgId").asString)

        val reply = ZangiMessage().apply { msgId = "m2"; to = friend.first; chat = friend.first; msg = "hi"; time = 2000 }
        ZangiMessagingService.getInstance().storeOutgoingMessage(reply, CryptType.DO_NOT_ENCRYPT)
        ZangiMessagingService.getInstance().addToChat(reply)
        ZangiMessagingService.getInstance().sendMessagePacket(reply)
        val sent = server.heard(friend) { true }
        assertEquals(me, sent.get("from").asString)
        assertTrue(sent.get("message").asString.contains("\"msg\":\"hi\""))
        // Sending alone is not enough: the status must reach sent.
        waitFor("the sent status") { status("m2") == MessageStatus.sent }

        // A seen receipt raises the status; a late delivery receipt does not lower it.
        server.post("senddelivery", server.signedIn(friend) + mapOf("to" to me, "msgId" to "m2", "status" to "seen"))
        waitFor("the seen status") { status("m2") == MessageStatus.seen }
        server.post("senddelivery", server.signedIn(friend) + mapOf("to" to me, "msgId" to "m2", "status" to "delivery"))
        // m3 follows the late delivery receipt, so that the receipt has a chance to be handled
        // before m2 is checked.
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "m3", "message" to message.replace("m1", "m3")))
        waitFor("the next message") { StorageService.getMessageById("m3") != null }
        assertEquals(MessageStatus.seen, status("m2"))
    }

    @Test
    fun anEditChangesOnlyTheEditorsOwnMessage() {
        val me = server.signInApp()
        val friend = server.otherUser()
        Launcher.launch()
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val mine = ZangiMessage().apply { msgId = "e1"; to = friend.first; chat = friend.first; msg = "mine"; time = 1000 }
        // e1 is stored as this user's outgoing message, so the friend is not its author.
        ZangiMessagingService.getInstance().storeOutgoingMessage(mine, CryptType.DO_NOT_ENCRYPT)
        // Builds and posts the friend's message JSON, adding "edit":true when edit is set.
        fun send(msgId: String, text: String, edit: Boolean) = server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to msgId,
            "message" to """{"msgId":"$msgId","msg":"$text","type":0,"time":2000${if (edit) ",\"edit\":true" else ""}}"""))
        send("e2", "theirs", false)
        waitFor("the friend's message") { StorageService.getMessageById("e2") != null }

        // An edit from the friend for e1 targets a message the friend did not write.
        send("e1", "changed", true)
        send("e2", "theirs, edited", true)
        waitFor("the friend's edit") { StorageService.getMessageById("e2")?.msg == "theirs, edited" }
        // e1 keeps its text while the friend's own e2 is changed.
        assertEquals("mine", StorageService.getMessageById("e1")!!.msg)
    }

    @Test
    fun aMessageTheServerDidNotTakeStaysPendingUntilItIsSentAgain() {
        // The app is not launched here, so no engine connection exists when the message is sent.
        val friend = server.otherUser()
        server.signInApp()
        val reply = ZangiMessage().apply { msgId = "m4"; to = friend.first; chat = friend.first; msg = "later"; time = 3000 }
        ZangiMessagingService.getInstance().storeOutgoingMessage(reply, CryptType.DO_NOT_ENCRYPT)
        ZangiMessagingService.getInstance().sendMessagePacket(reply)
        Thread.sleep(300)
        // After 300 ms with no engine, the message is still pending.
        assertEquals(MessageStatus.pending, status("m4"))

        Launcher.launch()
        waitFor("the engine's registration") { RegistrationService.isConnected }
        // Once registered, the pending message is sent again and then reaches sent.
        ZangiMessagingService.getInstance().resendPendingMessages()
        waitFor("the sent status") { status("m4") == MessageStatus.sent }
        // The friend receives the message JSON, and its msg field is "later".
        assertEquals("later", JsonParser.parseString(server.heard(friend) { true }.get("message").asString).asJsonObject.get("msg").asString)
    }

    @Test
    fun aLogFileIsUploadedToTheServersFileStore() {
        server.signInApp()
        val log = File.createTempFile("log", ".txt").apply { writeText("today's log") }
        // The temporary log file is wrapped in a log message and passed to sendDocumentFile with
        // null as the second argument.
        ZangiMessagingService.getInstance().sendDocumentFile(ZangiMessagingService.generateAmazonLogMessage(log.path, log.name, "", false, ""), null)
        waitFor("the upload's broadcast") {
            // Success is seen as a broadcast whose action is "log_upload_intent_filter" in the
            // application's sent intents.
            shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "log_upload_intent_filter" }
        }
    }
}
