/*
 * Drives chat notifications through NotificationController and reads the shadow
 * NotificationManager to see what was shown. In some tests another user sends messages through the
 * TestServer while the launched app is stopped; others call showMessageNotification directly with
 * a ZNotification. A notification is found by the hashCode of the sender's id or of the
 * conversationId, and its lines are read back from its MessagingStyle. Together the tests cover
 * grouping per chat, the inline reply, muting, the message and group switches, hidden chats, the
 * preview setting and edited messages.
 */
package com.zalrebex.project.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import android.app.RemoteInput
import com.google.gson.JsonParser
import android.view.View
import com.zalrebex.project.Launcher
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.NotificationSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chat notifications: a message that arrives while the app is in the background, and the reply typed in its notification. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val server = TestServer()

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Sends a text from the signed-in pair "from" to "to" through the server's sendmsgclient call.
     * The message field is itself a JSON string that repeats the msgId and carries type 0 and the
     * current time.
     */
    private fun send(from: Pair<String, String>, to: String, msgId: String, text: String) =
        server.post("sendmsgclient", server.signedIn(from) + mapOf("to" to to, "msgId" to msgId,
            "message" to """{"msgId":"$msgId","msg":"$text","type":0,"time":${System.currentTimeMillis()}}"""))

    /**
     * Returns the text of each message in the notification's MessagingStyle, in order. The !!
     * fails the test if the notification has no messaging style.
     */
    private fun lines(notification: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages.map { it.text.toString() }

    @Test
    fun aMessageInTheBackgroundIsNotifiedPerChatAndTheReplyIsSent() {
        val me = server.signInApp()
        val friend = server.otherUser()
        val home = Launcher.start()
        waitFor("the registration") { SignalingService.isRegistered }
        // Pausing and stopping the only screen puts the app in the background before the messages
        // arrive.
        home.pause().stop()

        send(friend, me, "m1", "hello")
        send(friend, me, "m2", "are you there")
        // The messages arrive one at a time and the same notification is updated in between, so
        // this polls until it holds both lines.
        waitFor("the chat's notification") {
            shadowOf(notifications).getNotification(friend.first.hashCode())?.let { lines(it).size == 2 } == true
        }
        val shown = shadowOf(notifications).getNotification(friend.first.hashCode())
        assertEquals(listOf("hello", "are you there"), lines(shown))
        // Both messages from one chat share a single notification rather than one each.
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        // The reply typed in the notification goes to the chat, and the notification goes away.
        val reply = shown.actions.single()
        val typed = Intent()
        // The typed text is put into the intent as RemoteInput results under the reply key, the
        // way the system would after the user typed.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence("com.zalrebex.dial.REPLY_MESSAGE_TEXT", "on my way") })
        reply.actionIntent.send(app, 0, typed)
        shadowOf(Looper.getMainLooper()).idle()
        // Polls the friend's queue up to five times and takes the first event whose type is
        // "message", skipping other events. first throws if no message came in those polls.
        val sent = generateSequence { server.poll(friend).map { it.asJsonObject } }.take(5).flatten().first { it.get("type").asString == "message" }
        // The message field is a JSON string, so it is parsed a second time to read msg.
        assertEquals("on my way", JsonParser.parseString(sent.get("message").asString).asJsonObject.get("msg").asString)
        waitFor("the notification to go") { shadowOf(notifications).getNotification(friend.first.hashCode()) == null }

        // A muted chat's messages are not notified.
        ZangiMuteService.getInstance().setMute(friend.first, Mute.MuteType.MUTED)
        send(friend, me, "m3", "later")
        // Waits until the message is stored, so the null check below runs after the app has
        // handled m3 rather than before it arrived.
        waitFor("the third message") { StorageService.getMessageById("m3") != null }
        assertNull(shadowOf(notifications).getNotification(friend.first.hashCode()))
    }

    @Test
    fun theMessageAndGroupSwitchesTurnTheirNotificationsOffAndOn() {
        val me = server.signInApp()
        val friend = server.otherUser()
        val home = Launcher.start()
        waitFor("the registration") { SignalingService.isRegistered }
        // The screen service starts BaseFragmentActivity from the home screen. Its intent is taken
        // from the home screen's started activities to build the settings screen.
        BaseScreen.getScreenService().showFragment(NotificationSettingsFragment::class.java)
        val settings = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        home.pause().stop()
        // Each call flips both the message switch and the group switch and then leaves the
        // settings screen. The first call turns both off and the second turns them back on.
        fun switchBothAndLeave() {
            settings.get().findViewById<View>(R.id.show_message_layout).performClick()
            settings.get().findViewById<View>(R.id.show_group_text_message_layout).performClick()
            settings.pause().stop()
        }
        // Posts a group notification straight to NotificationController. Its conversationId is
        // "team", so it is looked up under "team".hashCode().
        fun group(msgId: String) = NotificationController.showMessageNotification(listOf(ZNotification().apply {
            this.msgId = msgId; msg = "hi all"; from = friend.first; name = "Team"; conversationId = "team"; isGroup = true; time = 1
        }))

        switchBothAndLeave()
        send(friend, me, "m1", "hello")
        // The delivery receipt goes back once the message was taken, after its notification would be.
        waitFor("the delivery of m1") { server.poll(friend).any { it.asJsonObject.get("type").asString == "delivery" } }
        group("g1")
        // Neither the chat message nor the group message produced any notification while the
        // switches were off.
        assertEquals(0, shadowOf(notifications).allNotifications.size)

        // Brings the stopped settings screen back to the front so its switches can be clicked
        // again.
        settings.restart().resume()
        switchBothAndLeave()
        send(friend, me, "m2", "again")
        waitFor("the chat's notification") { shadowOf(notifications).getNotification(friend.first.hashCode()) != null }
        // The message that came while notifications were off was not notified, nor kept for the next one.
        assertEquals(listOf("again"), lines(shadowOf(notifications).getNotification(friend.first.hashCode())))
        group("g2")
        assertEquals(listOf("hi all"), lines(shadowOf(notifications).getNotification("team".hashCode())))
    }

    @Test
    fun aHiddenChatShowsNoTextNorReplyAndPreviewsFollowTheSetting() {
        // Shows one notification for a chat. chat is both the conversationId, which keys the
        // notification, and the prefix of its msgId.
        fun post(chat: String, hidden: Boolean) = NotificationController.showMessageNotification(listOf(ZNotification().apply {
            msgId = chat + "1"; msg = "secret"; from = "111"; name = "Ann"; conversationId = chat; isHidden = hidden; time = 1
        }))
        post("hidden", true)
        val hidden = shadowOf(notifications).getNotification("hidden".hashCode())
        // A hidden chat shows a fixed line instead of "secret" and has no reply action. actions
        // may be null, hence the ?: 0.
        assertEquals(listOf("New message"), lines(hidden))
        assertEquals(0, hidden.actions?.size ?: 0)

        // With previews turned off, a chat that is not hidden shows a generic line instead of the
        // text.
        StorageService.setSettings("com.zalrebex.dial.SHOW_PREVIEW", "false")
        post("plain", false)
        assertEquals(listOf("sent you a message"), lines(shadowOf(notifications).getNotification("plain".hashCode())))
    }

    @Test
    fun anEditedMessageIsNotifiedOnItsChatsChannel() {
        // Both posts share the msgId and the chat, so the edited one updates the notification
        // under "ann".hashCode().
        fun post(text: String, edited: Boolean) = NotificationController.showMessageNotification(listOf(ZNotification().apply {
            msgId = "e1"; msg = text; from = "111"; name = "Ann"; conversationId = "ann"; isEdited = edited; time = 1
        }))
        post("helo", false)
        assertEquals("messages", shadowOf(notifications).getNotification("ann".hashCode()).channelId)
        post("hello", true)
        val edited = shadowOf(notifications).getNotification("ann".hashCode())
        // Only the last line is checked, so this holds whether or not the first text is still
        // shown.
        assertEquals("hello", lines(edited).last())
        assertEquals("messages", edited.channelId)
    }
}
