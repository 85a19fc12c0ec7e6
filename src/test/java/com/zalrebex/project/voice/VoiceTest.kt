/*
 * Exercises voice messages under Robolectric from the user's side. The helpers do three jobs:
 * voice stores an incoming voice whose temp file length is registered with ShadowMediaPlayer,
 * openChat builds the chat activity from the intent the home screen recorded, and voiceRow finds a
 * voice's row in the chat's recycler. Player state is read from MediaAutoPlayNextManager, which
 * stopPlayer clears before each test while setting the stored speed to 1. Playback time moves only
 * as idle advances the main looper's clock, so each wait on playback is an idleFor of a chosen
 * length. The tests cover playback, the top panel, the notification's actions, speed, recording
 * and sending, one-time voices, stealth chats and clearing.
 */
package com.zalrebex.project.voice

import android.app.Notification
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import com.zalrebex.project.voice.ui.VoiceOneTimeLayout
import org.robolectric.RuntimeEnvironment
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.R
import com.google.gson.JsonParser
import com.google.gson.JsonObject
import android.widget.TextView
import android.view.MotionEvent
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.screens.ContactInfoActivity
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import android.content.DialogInterface
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.push.NotificationController
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.utils.CustomClearChatDialogLayout
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

/** Voice messages as the user gets them: playing in a chat, the voice panel, the notification's buttons. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @get:Rule
    val server = TestServer()

    /**
     * Runs the main looper's tasks that fall due within the next ms milliseconds of simulated
     * time, 100 by default.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * The label, together with its descendants, must hold exactly one TextView, because single
     * throws otherwise.
     */
    private fun text(label: View) = views(label).filterIsInstance<android.widget.TextView>().single().text.toString()

    /**
     * Holds the controller of the chat activity opened last, so a test can pause, stop and destroy
     * it to leave the chat.
     */
    private var chatActivity: ActivityController<BaseFragmentActivity>? = null

    /**
     * Robolectric records a started activity instead of running it. So startConversation on the
     * home screen's first BaseScreen only leaves an intent, which is then built into a
     * BaseFragmentActivity here.
     */
    private fun openChat(home: MainActivity, jid: String): ConversationView {
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(jid)
        chatActivity = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        idle()
        return chatActivity!!.get().supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    /** An incoming voice of seconds s from jid, its file registered with the player's shadow. */
    private fun voice(jid: String, id: String, time: Long, seconds: Int) = ZangiMessage().apply {
        // msg carries the length in seconds as text, and chat, from and to are all jid, as for an
        // incoming message.
        msgId = id; chat = jid; from = jid; to = jid; msg = seconds.toString(); this.time = time
        messageType = MessageType.voice; isIncoming = true; isSeen = true; status = MessageStatus.delivery
        filePath = File.createTempFile("voice", ".m4a").absolutePath
        // The shadow player is told the file lasts seconds * 1000 ms, so 2 s becomes 2000, and
        // playback ends on the simulated clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(filePath), ShadowMediaPlayer.MediaInfo(seconds * 1000, 0))
        StorageService.updateMessage(this)
    }

    /**
     * Only rows currently laid out as the recycler's children are searched, and first throws if
     * the voice has no such row.
     */
    private fun voiceRow(chat: ConversationView, id: String) = views(chat.recyclerView).filterIsInstance<VoiceItem>().first { it.message?.msgId == id }

    @Before
    fun stopPlayer() {
        MediaAutoPlayNextManager.resset()
        MediaAutoPlayNextManager.message = null
        // Speed 1 keeps playback in step with the idle lengths the tests use.
        ZangiConfigurationService.putFloat("VOICE_SPEED_SIZE", 1f)
    }

    @Test
    fun aVoicePlaysPausesResumesSendsMediaSeenPlaysTheNextAndGoesOnInThePanel() {
        server.signInApp()
        val friend = server.otherUser()
        val home = Launcher.launch() as MainActivity
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val now = System.currentTimeMillis()
        // v1, 2 s long, is older than v2, 10 s long, so v2 is the voice that plays after v1.
        voice(friend.first, "v1", now - 2000, 2)
        voice(friend.first, "v2", now - 1000, 10)
        val chat = openChat(home, friend.first)

        voiceRow(chat, "v1").playButton.performClick()
        idle(500)
        assertTrue(MediaAutoPlayNextManager.isPlaying())
        assertEquals("v1", MediaAutoPlayNextManager.message?.msgId)
        // While v1 plays, its play button's tag is true.
        assertEquals(true, voiceRow(chat, "v1").playButton.tag)

        // Pause and resume from where it was.
        voiceRow(chat, "v1").playButton.performClick()
        assertTrue(MediaAutoPlayNextManager.isPause())
        val paused = MediaAutoPlayNextManager.getPausedTime()!!
        // The paused time is at least 400 after 500 ms of simulated playback.
        assertTrue(paused >= 400)
        voiceRow(chat, "v1").playButton.performClick()
        idle(50)
        assertTrue(MediaAutoPlayNextManager.getCurrentTime() >= paused)

        // Past 80 % the sender hears the voice was listened to; at its end the next voice plays.
        idle(1700)
        assertTrue(StorageService.getMessageById("v1")!!.isMediaSeen)
        waitFor("the next voice") { MediaAutoPlayNextManager.message?.msgId == "v2" && MediaAutoPlayNextManager.isPlaying() }
        // The friend's side receives a mediaseen event naming v1.
        server.heard(friend) { it.get("type").asString == "mediaseen" && it.get("msgId").asString == "v1" }

        // Leaving the chat: the voice goes on in the panel over the tabs, with its sender and time.
        chatActivity!!.pause().stop().destroy()
        idle(500)
        assertEquals(View.VISIBLE, home.topPanelContainer.visibility)
        val panel = home.voiceItemTopPanel
        assertEquals(View.VISIBLE, panel.visibility)
        // The panel shows the sender as a plus sign followed by the friend's number.
        assertEquals(friend.first.let { "+$it" }, text(panel.nameText!!))
        // The label starts with 0:0 because v2, 10 s long, has been playing for less than ten
        // seconds.
        assertTrue(text(panel.durationLabelUI!!).startsWith("0:0"))

        // Tapping it opens the chat at that voice.
        panel.performClick()
        val opened = shadowOf(home).nextStartedActivity
        val args = opened.getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!
        // The started intent carries the fragment arguments, with MSG_ID set to the stored id of
        // v2, the voice now playing.
        assertEquals(StorageService.getMessageById("v2")!!.id, args.getLong(ConversationManager.MSG_ID))

        // Closing it stops the voice.
        panel.cancelImage!!.performClick()
        idle(500)
        assertFalse(MediaAutoPlayNextManager.isPlaying())
        assertEquals(View.GONE, home.topPanelContainer.visibility)
    }

    /** The chat with friend open, its one voice (3 s) playing from its row. */
    private fun playOneVoice(): Pair<MainActivity, ConversationView> {
        server.signInApp()
        // This friend is a plain number not made through otherUser, and w1 lasts 3 s.
        val friend = "15550002"
        voice(friend, "w1", System.currentTimeMillis(), 3)
        val home = Launcher.launch() as MainActivity
        val chat = openChat(home, friend)
        voiceRow(chat, "w1").playButton.performClick()
        idle()
        return home to chat
    }

    /**
     * Returns the notification posted under the playback id, or null when none is posted.
     */
    private fun playbackNotification(): Notification? =
        shadowOf(MainApplication.mainContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(NotificationController.MEDIA_PLAY_BACK_NOTIFICATION_ID)

    @Test
    fun theNotificationsPauseAndPlayButtonsActOnThePlayerAndGoWhenThePanelIsClosed() {
        val (home, _) = playOneVoice()
        // While playing, the notification's one action is titled Pause. Sending it pauses the
        // player, and the single action then reads Play.
        val pause = playbackNotification()!!.actions.single()
        assertEquals("Pause", pause.title)
        pause.actionIntent.send()
        idle()
        assertTrue(MediaAutoPlayNextManager.isPause())
        val play = playbackNotification()!!.actions.single()
        assertEquals("Play", play.title)
        play.actionIntent.send()
        idle()
        assertTrue(MediaAutoPlayNextManager.isPlaying())

        // This send is the Pause action again. With the voice paused, closing the panel removes
        // the notification.
        playbackNotification()!!.actions.single().actionIntent.send()
        idle()
        home.voiceItemTopPanel.cancelImage!!.performClick()
        assertEquals(null, playbackNotification())
    }

    @Test
    fun thePanelsSpeedCyclesOneOneAndAHalfTwoAndTheLastVoicesEndClosesThePanelAndNotification() {
        val (home, chat) = playOneVoice()
        val panel = home.voiceItemTopPanel
        // Each tap moves the stored speed one step: 1 to 1.5, then 2, then back to 1. The value is
        // read after each tap, with 0 as the default if nothing is stored.
        val speeds = (1..3).map {
            panel.speedImage!!.performClick()
            ZangiConfigurationService.getFloat("VOICE_SPEED_SIZE", 0f)
        }
        assertEquals(listOf(1.5f, 2f, 1f), speeds)
        assertTrue(MediaAutoPlayNextManager.isPlaying())

        chatActivity!!.pause().stop().destroy()
        idle(500)
        assertEquals(View.VISIBLE, home.topPanelContainer.visibility)
        // w1 lasts 3 s, and after it ends with no next voice, both the panel and the notification
        // go.
        waitFor("the voice's end") { !MediaAutoPlayNextManager.isPlaying() }
        idle(500)
        assertEquals(View.GONE, home.topPanelContainer.visibility)
        assertEquals(null, playbackNotification())
    }

    /**
     * Dispatches one touch at (x, y) in the view's coordinates, with down and event times 0 and no
     * meta state.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** Holds the chat's mic, slides up to lock it and lets go; the recording's bytes, as the microphone would give them (Robolectric's recorder writes none). */
    private fun recordLocked(chat: ConversationView): ByteArray {
        // Pressing at y 800 starts a recording. The returned bytes are written to VoiceManager's
        // file for the current recordId so the sent file can be compared. Moving up to y 300 locks
        // the recording, so lifting the finger there leaves it running.
        val mic = chat.requireView().findViewById<View>(R.id.conversation_mic_button)
        touch(mic, MotionEvent.ACTION_DOWN, 500f, 800f)
        val bytes = "voice ${VoiceManager.recordId}".toByteArray()
        VoiceManager.file(VoiceManager.recordId).writeBytes(bytes)
        touch(mic, MotionEvent.ACTION_MOVE, 500f, 300f)
        touch(mic, MotionEvent.ACTION_UP, 500f, 300f)
        return bytes
    }

    /** The next message that reached user, as its JSON. */
    private fun nextMessage(user: Pair<String, String>): JsonObject {
        var message: JsonObject? = null
        // Polls the user's queue until an entry of type message appears, skipping entries of other
        // types.
        waitFor("a message") { message = server.poll(user).map { it.asJsonObject }.firstOrNull { it.get("type").asString == "message" }; message != null }
        // The message field is itself a JSON string, so it is parsed a second time to get the
        // message's own fields.
        return JsonParser.parseString(message!!.get("message").asString).asJsonObject
    }

    @Test
    fun recordingLockedAndStoppedSendsAVoiceAndCancellingBySlideOrTrashKeepsNone() {
        server.signInApp()
        val friend = server.otherUser()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = Launcher.launch() as MainActivity
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val chat = openChat(home, friend.first)
        val mic = chat.requireView().findViewById<View>(R.id.conversation_mic_button)
        val bar = chat.requireView().findViewById<View>(R.id.conversation_voice_recorder)

        touch(mic, MotionEvent.ACTION_DOWN, 500f, 800f)
        assertTrue(VoiceManager.isRecording())
        assertEquals(View.VISIBLE, bar.visibility)
        // Sliding left from x 500 to 100 and releasing cancels the recording, so it is no longer
        // running.
        touch(mic, MotionEvent.ACTION_MOVE, 100f, 800f)
        touch(mic, MotionEvent.ACTION_UP, 100f, 800f)
        assertFalse(VoiceManager.isRecording())
        recordLocked(chat)
        assertTrue(VoiceManager.isRecording())
        chat.requireView().findViewById<View>(R.id.conversation_voice_trash).performClick()
        assertEquals(View.GONE, bar.visibility)
        // No voice is stored for the friend after either the slide cancel or the trash.
        assertTrue(StorageService.getConversationVoiceFiles(friend.first).isEmpty())

        idle(500)
        val recorded = recordLocked(chat)
        // 2100 ms of simulated recording shows as 0:02 on the timer.
        idle(2100)
        assertEquals("0:02", chat.requireView().findViewById<TextView>(R.id.conversation_voice_time).text.toString())
        // The recorder's animations: opened (the mic grown to 90dp), locked (its cancel shown), closed on stop.
        val recorder = VoiceManager.uiDelegate!!.get()!!
        // The width is compared to getDp(90f) within 0.5.
        assertEquals(getDp(90f), recorder.microphoneImageView!!.frame.width, 0.5f)
        assertFalse(recorder.cancelRecordButton!!.isHidden)
        chat.requireView().findViewById<View>(R.id.conversation_voice_stop).performClick()
        idle(500)
        assertTrue(recorder.lockView!!.isHidden && recorder.microphoneImageView!!.isHidden)
        // The single stored voice has msg 2, its length in seconds, and it is the only voice row
        // in the chat.
        val sent = StorageService.getConversationVoiceFiles(friend.first).single()
        assertEquals("2", sent.msg)
        assertEquals(sent.msgId, views(chat.recyclerView).filterIsInstance<VoiceItem>().single().message?.msgId)
        val received = nextMessage(friend)
        assertEquals(MessageType.voice.value, received.get("type").asInt)
        assertEquals(sent.msgId, received.get("msgId").asString)
        // The received fileUrl serves exactly the bytes written during the recording.
        assertArrayEquals(recorded, URL(received.get("fileUrl").asString).readBytes())
    }

    @Test
    fun aOneTimeVoiceIsSentWithListenOnceAndAnIncomingOnePlaysInItsOverlayAndGoesWhenItCloses() {
        val me = server.signInApp()
        val friend = server.otherUser()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = Launcher.launch() as MainActivity
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val chat = openChat(home, friend.first)

        recordLocked(chat)
        // The one-time button is tapped while the recording is locked and before stop, and the
        // received JSON then has oneTime true.
        chat.requireView().findViewById<View>(R.id.conversation_voice_one_time).performClick()
        chat.requireView().findViewById<View>(R.id.conversation_voice_stop).performClick()
        assertTrue(nextMessage(friend).get("oneTime").asBoolean)

        val id = "once1"
        // The incoming one-time voice is registered as 3000 ms long at the path VoiceManager.file
        // gives for its id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VoiceManager.file(id).absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        val once = """{"msgId":"$id","msg":"3","type":${MessageType.voice.value},"time":${System.currentTimeMillis()},"oneTime":true}"""
        // The friend sends the voice through the server's sendmsgclient, with the message JSON as
        // a string field.
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to id, "message" to once))
        waitFor("the one-time voice") { views(chat.recyclerView).filterIsInstance<VoiceItem>().any { it.message?.msgId == id } }
        voiceRow(chat, id).playButton.performClick()
        idle()
        assertTrue(MediaAutoPlayNextManager.isPlaying())
        // The overlay is added through the window manager, so it is found among the shadow window
        // manager's views and not in the chat's view tree.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(chat.requireActivity().getSystemService(Context.WINDOW_SERVICE))
        val overlay = windows.views.filterIsInstance<VoiceOneTimeLayout>().single()
        assertEquals("Delete and close", overlay.closeButton!!.text.toString())
        overlay.closeButton!!.performClick()
        idle()
        assertFalse(MediaAutoPlayNextManager.isPlaying())
        // Closing stops the voice, deletes the message and removes the overlay window.
        assertEquals(null, StorageService.getMessageById(id))
        assertTrue(windows.views.none { it is VoiceOneTimeLayout })
    }

    @Test
    fun aPaidUsersStealthChatLosesAHeardVoiceAndItsNotificationsShowNoText() {
        // paidInTests is set for this test only, and finally puts it back even if an assert fails.
        PremiumManager.paidInTests = true
        try {
            server.signInApp()
            val friend = "15550003"
            voice(friend, "s1", System.currentTimeMillis(), 1)
            val home = Launcher.launch() as MainActivity
            // Tapping the chat's toolbar starts the contact info. The chat is paused and stopped,
            // and the recorded intent is built into the info activity.
            openChat(home, friend).requireActivity().findViewById<View>(R.id.toolbar).performClick()
            chatActivity!!.pause().stop()
            val info = Robolectric.buildActivity(ContactInfoActivity::class.java, shadowOf(chatActivity!!.get()).nextStartedActivity).setup()
            val row = info.get().supportFragmentManager.fragments.filterIsInstance<ContactInfoFragmentView>().single().stealthLayout!!
            /** The stealth row opens the chat with its stealth-mode dialog; which answers it; back in the info, the chat is shown. */
            fun stealthDialog(which: Int): ConversationView {
                row.performClick()
                // The info is paused and stopped as the chat comes over it. The chat is built from
                // the intent the info started, and its latest dialog is answered with the button
                // which.
                info.pause().stop()
                chatActivity = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(info.get()).nextStartedActivity).setup()
                idle()
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
                idle()
                return chatActivity!!.get().supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
            }

            val chat = stealthDialog(DialogInterface.BUTTON_POSITIVE)
            assertTrue(StealthManager.isStealthModeOn(friend))
            voiceRow(chat, "s1").playButton.performClick()
            // s1 lasts 1 s, so after 1500 ms it has ended.
            idle(1500)
            assertFalse(MediaAutoPlayNextManager.isPlaying())
            // Leaving the chat, the heard voice leaves it.
            chatActivity!!.pause().stop().destroy()
            // With stealth on, leaving the chat deletes the voice that was heard in it.
            waitFor("the heard voice to go") { StorageService.getMessageById("s1") == null }
            info.start().resume()
            // Back in the info, the row reads Stealth mode: on.
            assertEquals("Stealth mode: on", row.text.toString())

            // A text message s2 from the friend is received and its notification shown. In stealth
            // the notification's only text is sent you a message, not the message itself.
            ZangiMessagingService.getInstance().onMessageReceived(friend, """{"msgId":"s2","msg":"secret","type":0,"time":1}""", null)
            NotificationController.showMessageNotification(listOf(ZNotification(StorageService.getMessageById("s2")!!)))
            val notifications = MainApplication.mainContext.getSystemService(NotificationManager::class.java)
            // The message notification is looked up under friend.hashCode() as its id.
            val shown = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shadowOf(notifications).getNotification(friend.hashCode()))!!
            assertEquals(listOf("sent you a message"), shown.messages.map { it.text.toString() })

            // Answering the same dialog with BUTTON_NEGATIVE turns stealth off.
            stealthDialog(DialogInterface.BUTTON_NEGATIVE)
            assertFalse(StealthManager.isStealthModeOn(friend))
        } finally {
            PremiumManager.paidInTests = false
        }
    }

    @Test
    fun clearingTheChatStopsItsVoice() {
        server.signInApp()
        voice("15550001", "v1", System.currentTimeMillis(), 10)
        val chat = openChat(Launcher.launch() as MainActivity, "15550001")
        voiceRow(chat, "v1").playButton.performClick()
        idle(500)
        assertTrue(MediaAutoPlayNextManager.isPlaying())
        // The clear item is clicked from the chat's menu, and the ok button of the dialog's
        // CustomClearChatDialogLayout confirms it.
        shadowOf(chat.requireActivity()).clickMenuItem(R.id.conversation_menu_clear)
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<CustomClearChatDialogLayout>().single().okButton!!.performClick()
        idle()
        // The player is left neither playing nor paused.
        assertFalse(MediaAutoPlayNextManager.isPlaying() || MediaAutoPlayNextManager.isPause())
    }
}
