/*
 * Robolectric tests that drive the chat screen end to end against TestServer, the JUnit rule that
 * plays the other users and relays messages. The helpers set up each test in order: sign the app
 * in, launch the home screen, wait for the engine's registration, then open the chat through a
 * home screen so the chat's activity is built from the intent it started. Rows are found by
 * walking the live view tree of the recycler, so only rows currently laid out count. What reached
 * a friend is read by polling the server, and each poll consumes the events it returns. The inbox
 * buffer keeps parsed messages for later reads, and the field me holds the signed-in number that
 * the friends' posts are addressed to.
 */
package com.zalrebex.project.screens.sms

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ListView
import android.widget.TextView
import app.ui.binding.ChooseBackgroundBinding
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.fileWorker.TransferModelMessageHelper
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiFileInfo
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.items.conversationAdapterItems.MessageDateView
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ReplyedView
import com.zalrebex.project.screens.YoutubePlayerFragment
import com.zalrebex.project.core.getDp
import com.zalrebex.project.utils.ConversationBackgroundImageView
import com.zalrebex.project.utils.CustomClearChatDialogLayout
import com.zalrebex.project.utils.CustomDeleteDialogLayout
import com.zalrebex.project.utils.link.LinkWebView
import com.zalrebex.project.utils.CustomPinDialogLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The chat screen as the user gets it: opened from a screen, its list, sending and receiving with the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    @get:Rule
    val server = TestServer()

    /**
     * Advances the main looper's clock by 100 ms and runs every task due by then; the tests call
     * it after each tap or post so that layout, adapter updates and posted callbacks have run
     * before they read the screen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Pre-order walk: the root comes first, then each child's subtree in child-index order; a view
     * that is not a ViewGroup yields a list with itself alone.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Keeps only TextViews whose isShown is true, so text in a hidden or detached part of the
     * chat's tree does not count.
     */
    private fun texts(chat: ConversationView) = views(chat.requireView()).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * Set by openChat and read by the wallpaper test to pause and resume the chat; it stays null
     * until a chat has been opened in this test.
     */
    private var chatActivity: ActivityController<BaseFragmentActivity>? = null

    /** Opens the chat with jid as a screen of the home screen does (BaseScreen.startConversation). */
    private fun openChat(home: MainActivity, jid: String): ConversationView {
        // The first BaseScreen among the home screen's fragments starts the chat; first() throws
        // when the home screen shows none. The intent it starts is recorded by Robolectric's
        // shadow, not run.
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(jid)
        // Consumes the recorded intent and builds the chat's activity from it; setup() takes it
        // through create, start, resume and visible, the way the system would.
        chatActivity = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        idle()
        // single() fails the test when the activity holds no ConversationView or more than one.
        return chatActivity!!.get().supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    /**
     * Writes a message straight to storage, so a chat opened later loads it as history without the
     * server taking part; apply returns the message, so callers can change fields and store it
     * again.
     */
    private fun stored(jid: String, id: String, time: Long, incoming: Boolean, seen: Boolean = true) = ZangiMessage().apply {
        // An incoming message gets the friend's jid as from; an outgoing one leaves from null and
        // has only to and chat set.
        msgId = id; chat = jid; from = if (incoming) jid else null; to = jid; msg = "text $id"; this.time = time
        // Every stored message is marked delivery, so these rows show a settled status rather than
        // a pending one.
        isIncoming = incoming; isSeen = seen; status = MessageStatus.delivery
        StorageService.updateMessage(this)
    }

    /** The row of the message with this text, when it is on the screen. */
    private fun row(chat: ConversationView, text: String) =
        views(chat.recyclerView).filterIsInstance<ConversationItemView>().firstOrNull { it.message?.msg == text }

    /**
     * Reads the status text of the message's row, which the tests compare with "Pending", "Sent"
     * and "Delivered".
     */
    private fun status(chat: ConversationView, text: String): String? {
        // The newest message is at the end, and only laid-out rows can be found, so the list
        // scrolls to its last item before the search.
        chat.recyclerView.scrollToPosition(chat.conversationAdapter!!.itemCount - 1)
        idle()
        // Null when the row is not laid out, or when its date view has no content description;
        // single() throws if the row holds zero or more than one MessageDateView.
        return row(chat, text)?.let { views(it).filterIsInstance<MessageDateView>().single().contentDescription?.toString() }
    }


    /** The friend's number as a phone-book contact. */
    private fun saveContact(number: String) {
        // One contact whose identifier is "c" plus the number and whose number and full number are
        // both the given number, so a chat with that number can show the name "Friend".
        val contact = Contact().apply { identifire = "c$number"; name = "Friend"; addContactNumberObject(ContactNumber().apply { this.number = number; fullNumber = number }) }
        // Replaces the stored contacts with this one-element list, so any contact stored earlier
        // in the test is gone.
        ContactNumberDao.replaceContacts(listOf(contact))
    }

    /**
     * Searches the whole window's decor view rather than the fragment's view, so it reaches views
     * added to the window outside the fragment, such as the message options the tests tap.
     */
    private fun decorTexts(chat: ConversationView) = views(chat.requireActivity().window.decorView).filterIsInstance<TextView>().filter { it.isShown }

    /** Taps the message with this text, then the options menu's row named option. */
    private fun menu(chat: ConversationView, text: String, option: String) {
        // The !! fails the test when the row is not laid out; the tap opens the message's options.
        row(chat, text)!!.performClick()
        idle()
        // first throws NoSuchElementException when no shown text equals option, for example "Edit"
        // on a message the user may not edit.
        decorTexts(chat).first { it.text == option }.performClick()
        idle()
    }

    /**
     * One poll can bring several messages, and only the first is returned at a time; the rest wait
     * here in arrival order. Tests clear it before a step whose messages they want to read from a
     * fresh start.
     */
    private val inbox = ArrayDeque<JsonObject>()

    /** The next message that reached the user (the test's friend), as its JSON. */
    private fun nextMessage(user: Pair<String, String>): JsonObject {
        // The server is polled only when nothing is buffered; the block given to waitFor polls
        // again on each run and ends it once something is buffered.
        if (inbox.isEmpty()) waitFor("a message for ${user.first}") {
            // Only events of type "message" are kept, and their "message" field holds the payload
            // as a JSON string that is parsed here; events of other types from the same poll are
            // dropped, so seenReceipts or a typing check can no longer see them.
            server.poll(user).map { it.asJsonObject }.filter { it.get("type").asString == "message" }
                .forEach { inbox.add(JsonParser.parseString(it.get("message").asString).asJsonObject) }
            inbox.isNotEmpty()
        }
        // FIFO: for example, a poll that brings a reply and then an edit yields the reply on this
        // call and the edit on the next.
        return inbox.removeFirst()
    }

    /** The signed-in app's number. */
    private var me = ""

    /** A signed-in app in the chat with a friend (no saved contact, unless contact) who sent "hello"; the chat and the friend. */
    private fun chatWithFriend(contact: Boolean = false): Pair<ConversationView, Pair<String, String>> {
        // Signs the app in first, so that the friend's messages have a registered user to go to.
        me = server.signInApp()
        // The pair's first element is the friend's number, used as the chat's jid; the pair as a
        // whole is what server.signedIn and server.poll take.
        val friend = server.otherUser()
        // The contact must be stored before the app starts so that the chat can show the friend's
        // name.
        if (contact) saveContact(friend.first)
        val home = Launcher.launch() as MainActivity
        // The friend's message is posted only after the engine is connected, so it can arrive
        // while the chat is open.
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val chat = openChat(home, friend.first)
        // The friend's first message, with msgId h1 and type 0; later tests refer to it as "hello"
        // and as h1.
        val hello = """{"msgId":"h1","msg":"hello","type":0,"time":${System.currentTimeMillis()}}"""
        // The friend's signed-in fields plus the recipient, id and payload go to "sendmsgclient",
        // which delivers the message to the app.
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "h1", "message" to hello))
        // The status check scrolls to the newest row first; the row check also accepts an incoming
        // row whose date view has no content description, for which status returns null.
        waitFor("the friend's message") { status(chat, "hello") != null || row(chat, "hello") != null }
        return chat to friend
    }

    private fun send(chat: ConversationView, text: String) {
        // Typing into the input and tapping send goes through the same path as a user would, with
        // a single idle afterwards, so a caller that needs the server's answer still has to wait
        // for it.
        chat.bottomSheet!!.messageInput.setText(text)
        chat.bottomSheet!!.sendButton.performClick()
        idle()
    }

    @Test
    fun aChatOpensAtItsUnreadMessagesWithDayHeadersAndLoadsOlderPagesOnScroll() {
        server.signInApp()
        val friend = "15550001"
        // Today's midnight in the device's zone; milliseconds are left as they were.
        val midnight = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0) }.timeInMillis
        // Keeps the unread messages inside today: a minute ago, or one second after midnight when
        // it is not yet a minute past midnight. The old messages are stored at midnight minus 12
        // hours minus (55 − i) minutes, so old0 is 55 minutes and old54 one minute before noon
        // yesterday; even i are incoming, odd i outgoing.
        val today = maxOf(System.currentTimeMillis() - 60_000, midnight + 1000)
        (0 until 55).forEach { stored(friend, "old$it", midnight - 43_200_000 - (55 - it) * 60_000L, it % 2 == 0) }
        (0 until 5).forEach { stored(friend, "new$it", today + it, true, seen = false) }
        val chat = openChat(Launcher.launch() as MainActivity, friend)

        // The adapter's live list: it grows in place as older pages load, so the later assertions
        // read it again.
        val items = chat.conversationAdapter!!.items
        // The first load holds 50 of the 60 messages, the 5 unread ones and the 45 newest old
        // ones, plus one unread marker: 51 items. The day headers are shown as text in the rows,
        // not as items.
        assertEquals(51, items.size)
        // The 45 old messages fill indices 0 to 44, so the unread marker comes next at index 45,
        // just before new0.
        assertEquals(MessageType.unread, items[45].messageType)
        val shown = texts(chat)
        assertTrue(shown.toString(), "Unread messages" in shown && "Today" in shown)
        // Opening the chat at its unread messages marks them seen in storage.
        assertEquals(0, MessageDao.countUnread(friend))

        // Each scroll of 2000 px towards the top is followed by an idle so that the next older
        // page can load and lay out; the loop ends once the list cannot scroll further up.
        while (chat.recyclerView.canScrollVertically(-1)) {
            chat.recyclerView.scrollBy(0, -2000)
            idle()
        }
        // All 60 messages plus the single unread marker make 61 items, with old0, the oldest,
        // first.
        assertEquals(61, items.size)
        assertEquals("text old0", items[0].msg)
        assertTrue("Yesterday" in texts(chat))

        // A message that arrives while the user reads older ones raises the "new messages" banner.
        ZangiMessagingService.getInstance().onMessageReceived(friend, """{"msgId":"late","msg":"late","type":0,"time":${today + 10}}""")
        idle()
        // The list is scrolled to its top at this point, so the arrival is announced by the banner
        // rather than shown.
        assertEquals(View.VISIBLE, chat.requireView().findViewById<View>(R.id.conversation_info_new_message).visibility)
        assertEquals("late", items.last().msg)
    }

    @Test
    fun aMessageOlderThanAllTheChatShowsLeavesItsRowsAsTheListHasThem() {
        server.signInApp()
        val friend = "15550001"
        // The three messages are stored one second apart, ending two seconds after start, one
        // minute before now, so all are within one page and in the order s0, s1, s2.
        val start = System.currentTimeMillis() - 60_000
        (0 until 3).forEach { stored(friend, "s$it", start + it * 1000L, true) }
        val chat = openChat(Launcher.launch() as MainActivity, friend)
        // Reads the laid-out rows' texts in view-tree order, which for this short list is their
        // order on screen.
        fun shown() = views(chat.recyclerView).filterIsInstance<ConversationItemView>().map { it.message?.msg }
        assertEquals(listOf("text s0", "text s1", "text s2"), shown())

        // A message the friend sent long before these comes late (it was held on the way).
        ZangiMessagingService.getInstance().onMessageReceived(friend, """{"msgId":"held","msg":"held","type":0,"time":${start - 3_600_000}}""")
        idle()
        // Whatever place the adapter gives the late message, the rows on screen must show the
        // items in the adapter's order, with no row left from before.
        assertEquals(chat.conversationAdapter!!.items.map { it.msg }, shown())
    }

    @Test
    fun showInChatOfAMessageOnAnOlderPageLoadsItAndScrollingUpStillLoadsTheRest() {
        server.signInApp()
        val friend = "15550001"
        // 120 messages one minute apart from about 10,000,000 ms ago, all seen, so no unread
        // marker is added; the last is at start + 119 minutes, still in the past.
        val start = System.currentTimeMillis() - 10_000_000
        (0 until 120).forEach { stored(friend, "old$it", start + it * 60_000L, it % 2 == 0) }
        val chat = openChat(Launcher.launch() as MainActivity, friend)
        val items = chat.conversationAdapter!!.items
        // With a first page of the newest 50 messages, old70 to old119, old30 is not loaded yet.
        assertFalse(items.any { it.msgId == "old30" })

        // The media browser's "show in chat" of a message two pages back.
        chat.showInChat(StorageService.getMessageById("old30")!!.id)
        idle()
        // Jumping to old30 loads pages down to it into the same items list.
        assertTrue(items.any { it.msgId == "old30" })

        // Scrolling up from old30 must still load what is older; the loop ends at the top.
        while (chat.recyclerView.canScrollVertically(-1)) {
            chat.recyclerView.scrollBy(0, -2000)
            idle()
        }
        // Exactly 120 items means no page was loaded twice and none was skipped.
        assertEquals(120, items.size)
        assertEquals("text old0", items[0].msg)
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
        // Checked while the latch still holds, so the status cannot have moved on yet.
        assertEquals("Pending", status(chat, "hello there"))
        // Releasing the latch lets the queued send run, after which the status should become
        // "Sent".
        engineBusy.countDown()
        waitFor("the sent status") { status(chat, "hello there") == "Sent" }

        // The first event that reached the friend with type "message"; its "from" is the app's
        // number as the server saw it.
        val sent = server.heard(friend) { it.get("type").asString == "message" }
        // The friend's delivery receipt names the message's msgId and goes to the sender's number.
        server.post("senddelivery", server.signedIn(friend) + mapOf("to" to sent.get("from").asString, "msgId" to sent.get("msgId").asString))
        waitFor("the delivered status") { status(chat, "hello there") == "Delivered" }

        // The friend's answer, with msgId a1, is posted the same way as the first message in
        // chatWithFriend.
        val answer = """{"msgId":"a1","msg":"hi back","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to sent.get("from").asString, "msgId" to "a1", "message" to answer))
        waitFor("the answer in the chat") { status(chat, "hi back") != null || row(chat, "hi back") != null }
        // The answer's row must carry an incoming message, not an echo of the user's own.
        assertTrue(row(chat, "hi back")!!.message!!.isIncoming)
    }

    /** The ids of the seen receipts among the events that reached user (all that wait, when all). */
    private fun seenReceipts(user: Pair<String, String>, all: Boolean = false) =
        generateSequence { server.poll(user).map { it.asJsonObject }.takeIf { it.isNotEmpty() } }.take(if (all) Int.MAX_VALUE else 1)
            .flatten().filter { it.get("type").asString == "seen" }.map { it.get("msgId").asString }.toList()

    @Test
    fun theFriendsMessagesReadInTheChatSendTheFriendSeenReceiptsNoneWithTheSettingOff() {
        val (_, friend) = chatWithFriend()
        val seen = mutableListOf<String>()
        // Receipts found by earlier runs are kept in seen, since each run consumes what it polled.
        waitFor("the seen receipt") { seen += seenReceipts(friend); "h1" in seen }

        // Privacy's "Send read receipts" off, as its switch stores it.
        StorageService.setSettings("SHOW_SEEN", "false")
        // Called right after the setting changes and before the next message arrives.
        MessagingService.ressetSeenOnBool()
        val again = """{"msgId":"h2","msg":"again","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "h2", "message" to again))
        // The app has to read h2 in the open chat before the events are drained; otherwise the
        // check would pass only because no receipt had been made yet.
        waitFor("the message read") { StorageService.getMessageById("h2")?.isSeen == true }
        // Drains every waiting event; h1's receipt was consumed above, so any seen receipt left
        // here would be for h2.
        assertEquals(emptyList<String>(), seenReceipts(friend, all = true))
    }

    @Test
    fun theMessageMenuCopiesRepliesEditsSharesAndDeletesForEveryone() {
        val (chat, friend) = chatWithFriend()
        row(chat, "hello")!!.performClick()
        idle()
        val options = decorTexts(chat).map { it.text.toString() }
        // The friend's message offers no "Edit", since only the user's own texts can be edited.
        assertTrue(options.toString(), options.containsAll(listOf("Reply", "Copy", "Pin", "Delete", "Forward", "Share")) && "Edit" !in options)
        // The options were read without closing them, so the same shown row is tapped here.
        decorTexts(chat).first { it.text == "Copy" }.performClick()
        val clipboard = chat.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())

        menu(chat, "hello", "Reply")
        send(chat, "a reply")
        // A reply is sent with rel set to the replied message's msgId, h1 here.
        assertEquals("h1", nextMessage(friend).get("rel").asString)
        // The reply's row shows a ReplyedView with the quoted message.
        assertEquals(View.VISIBLE, views(row(chat, "a reply")!!).filterIsInstance<ReplyedView>().single().visibility)

        menu(chat, "a reply", "Edit")
        // Choosing Edit puts the message's text back into the input for editing.
        assertEquals("a reply", chat.bottomSheet!!.messageInput.text.toString())
        send(chat, "an edited reply")
        // The edit reaches the friend as a new message that carries the flag "edit" and the new
        // text.
        val edit = nextMessage(friend)
        assertTrue(edit.get("edit").asBoolean)
        assertEquals("an edited reply", edit.get("msg").asString)

        menu(chat, "an edited reply", "Share")
        val share = shadowOf(chat.requireActivity()).nextStartedActivity
        // Share starts a chooser whose EXTRA_INTENT carries the text as EXTRA_TEXT.
        assertEquals("an edited reply", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        menu(chat, "an edited reply", "Delete")
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<CustomDeleteDialogLayout>().single()
        // Checking the dialog's box deletes the message for the friend as well as for the user.
        dialog.checkBox!!.isChecked = true
        dialog.okButton!!.performClick()
        idle()
        // The delete for everyone reaches the friend with rel set to the msgId the edit carried.
        assertEquals(edit.get("msgId").asString, nextMessage(friend).get("rel").asString)
        assertTrue("You deleted this message" in texts(chat))
    }

    @Test
    fun aLongPressSelectsWithTheSelectionBarAndTheReactionsBar() {
        val (chat, friend) = chatWithFriend()
        // A second chat is stored so that the forward screen has a target, 15550002, besides this
        // one.
        StorageService.updateConversation(Conversation().apply { conversationJid = "15550002"; displayNumber = conversationJid })
        row(chat, "hello")!!.performLongClick()
        idle()
        val bar = chat.requireView().findViewById<View>(R.id.conversation_selection_bar)
        assertEquals(View.VISIBLE, bar.visibility)
        // A long press selects the message, and the bar counts one selected message.
        assertEquals("1", bar.findViewById<TextView>(R.id.conversation_selection_count).text.toString())

        // The reaction row opened by the long press shows each emoji as text; tapping one reacts
        // to the selected message.
        decorTexts(chat).first { it.text == "👍" }.performClick()
        // The reaction is stored on h1 before it is checked in the friend's messages.
        waitFor("the reaction") { StorageService.getMessageById("h1")!!.reactions.any { it.reaction == "👍" } }
        val reaction = nextMessage(friend)
        assertEquals("h1", reaction.get("rel").asString)
        assertEquals("👍", reaction.get("reaction").asString)
        // Reacting ends the selection, which hides the selection bar.
        waitFor("the selection's end") { bar.visibility == View.GONE }

        row(chat, "hello")!!.performLongClick()
        idle()
        bar.findViewById<View>(R.id.conversation_selection_forward).performClick()
        idle()
        // The forward screen is built from the intent that the forward button started.
        val forward = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        idle()
        val chats = views(forward.window.decorView).filterIsInstance<ListView>().single()
        // Taps the row whose adapter item equals "15550002"; first throws if the list lacks that
        // chat.
        chats.performItemClick(chats, (0 until chats.adapter.count).first { chats.adapter.getItem(it) == "15550002" }, 0)
        idle()
        // The forwarded copy is stored in the target chat as the user's own outgoing message, with
        // the same text.
        val copy = MessageDao.getAllMessages("15550002").single()
        assertEquals("hello", copy.msg)
        assertFalse(copy.isIncoming)
    }

    /** The pinned messages' bar's lines, or none when it is not shown. */
    private fun pinBar(chat: ConversationView): List<String> {
        // Runs pending work before reading, since the bar is updated by posted tasks.
        idle()
        return views(chat.requireView().findViewById(R.id.conversation_pin_container)).filterIsInstance<ZMessagePinTopView>()
            .flatMap { bar -> views(bar).filterIsInstance<TextView>().map { it.text.toString() } }
    }

    @Test
    fun pinsShowInTheBarWhichCyclesAndTheyGoToAndComeFromTheFriend() {
        val (chat, friend) = chatWithFriend()
        send(chat, "mine")
        // The msgId of the user's own message, so the friend can pin it below.
        val mine = chat.conversationAdapter!!.items.first { it.msg == "mine" }.msgId!!
        menu(chat, "hello", "Pin")
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<CustomPinDialogLayout>().single()
        // Checking the dialog pins the message for the friend as well.
        dialog.isChecked = true
        dialog.okButton!!.performClick()
        waitFor("the pinned bar") { pinBar(chat) == listOf("Pinned message", "hello") }
        // Reads the friend's messages in order until the first pin, dropping any others; the
        // sequence has no end, so a pin must come.
        generateSequence { nextMessage(friend) }.first { it.get("type").asInt == MessageType.pin.value }.let {
            // "1" in msg marks a pin, and rel names the pinned message, h1.
            assertEquals("1", it.get("msg").asString)
            assertEquals("h1", it.get("rel").asString)
        }
        assertTrue("You pinned a message" in texts(chat))

        // The friend pins the user's message too: two pins, and a tap on the bar goes to the other one.
        val pin = """{"msgId":"p1","msg":"1","rel":"$mine","type":${MessageType.pin.value},"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "p1", "message" to pin))
        // With two pins the bar counts them and shows the newer one, "mine", as 2 of 2.
        waitFor("the friend's pin") { pinBar(chat) == listOf("Pinned message 2 of 2", "mine") }
        views(chat.requireView()).filterIsInstance<ZMessagePinTopView>().single().performClick()
        // A tap moves the bar to the other pin, 1 of 2, "hello".
        assertEquals(listOf("Pinned message 1 of 2", "hello"), pinBar(chat))

        // The friend unpins all it pinned ("2"): the user's own pin stays, until the user unpins it for both.
        val unpinAll = """{"msgId":"p2","msg":"2","type":${MessageType.pin.value},"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "p2", "message" to unpinAll))
        waitFor("the friend's unpin") { pinBar(chat) == listOf("Pinned message", "hello") }
        menu(chat, "hello", "Unpin")
        waitFor("no pinned bar") { pinBar(chat).isEmpty() }
        // The user's unpin reaches the friend as a pin message with msg "0".
        assertEquals("0", generateSequence { nextMessage(friend) }.first { it.get("type").asInt == MessageType.pin.value }.get("msg").asString)
    }

    /** Touches the first character of the message's text bubble: a tap, or a press held for a long press. */
    private fun touchText(chat: ConversationView, text: String, long: Boolean = false) {
        val item = row(chat, text)!!.baseItem!!
        // A point 2 px past an 8 dp by 6 dp inset into the message's base item, taken as the first
        // character of the text.
        val x = getDp(8) + 2f
        val y = getDp(6) + 2f
        // Both events use uptime, so the gesture timing matches the looper clock.
        val down = SystemClock.uptimeMillis()
        item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // For a long press no ACTION_UP follows; one second of looper time passes with the finger
        // down, so the long-press callback runs.
        if (long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } else {
            // A tap: ACTION_UP at the same point 50 ms after the press.
            item.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        }
        idle()
    }

    @Test
    fun linksOpenTheirTargetsALongPressCopiesOneAndClearingEmptiesTheChatForBoth() {
        val (chat, friend) = chatWithFriend()
        // A page on the test server, so the link leads to a reachable address.
        val page = server.base + "/invite?number=1"
        // Each text is sent as its own message.
        listOf(page, "me@example.com", "+37491234567").forEach { send(chat, it) }

        touchText(chat, page)
        val web = shadowOf(chat.requireActivity()).nextStartedActivity
        assertEquals(LinkWebView::class.java.name, web.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        // LinkWebView keeps the URL it was asked to open in a static field, which is read here.
        assertEquals(page, LinkWebView.url)
        touchText(chat, "me@example.com")
        val mail = shadowOf(chat.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // An email address opens a SENDTO intent with the address as the one entry of EXTRA_EMAIL.
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+37491234567"))
        // Registers an activity for the dial intent so the package manager resolves it; the tap on
        // the number then starts a chooser.
        shadowOf(chat.requireContext().packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" }
        })
        touchText(chat, "+37491234567")
        val chooser = shadowOf(chat.requireActivity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a dial intent whose data is the tel: URI of the number.
        assertEquals(dial.data, chooser.data)

        touchText(chat, page, long = true)
        val clipboard = chat.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A long press on a link copies the link's text.
        assertEquals(page, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Messages the friend got before the clear are dropped so they do not come first below.
        inbox.clear()
        shadowOf(chat.requireActivity()).clickMenuItem(R.id.conversation_menu_clear)
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<CustomClearChatDialogLayout>().single()
        // Checking the box clears the chat for the friend as well.
        dialog.checkBox!!.isChecked = true
        dialog.okButton!!.performClick()
        idle()
        assertEquals(0, chat.conversationAdapter!!.itemCount)
        assertTrue("No messages here yet" in texts(chat))
        // Storage keeps nothing of the chat after the clear.
        assertTrue(MessageDao.getAllMessages(friend.first).isEmpty())
        val clear = generateSequence { nextMessage(friend) }.first { it.get("type").asInt == MessageType.delete.value }
        // The clear reaches the friend as a delete message whose rel is present and JSON null,
        // naming no single message.
        assertTrue(clear.get("rel").isJsonNull)
    }

    @Test
    fun aTappedYouTubeVideoLinkPlaysInThePlayerWhoseCloseEndsPlayingAndWhoseFailedPageOpensTheLink() {
        val (chat, _) = chatWithFriend()
        val link = "https://www.youtube.com/watch?v=abc123"
        send(chat, link)
        // The link preview has stored what it found (the page can't be fetched here); it is taken to have found a YouTube video.
        val msgId = chat.conversationAdapter!!.items.first { it.msg == link }.msgId
        // Waits for the link preview to store a title for the message.
        waitFor("the link preview") { StorageService.getMessageById(msgId)?.title != null }
        // The stored message is marked as a video link.
        MessageDao.updateLinkInfo(StorageService.getMessageById(msgId)!!.apply { isYouTubeVideoUrl = true })
        idle()
        // The adapter's item in memory is marked too, since the tap reads it and not storage.
        chat.conversationAdapter!!.items.first { it.msg == link }.isYouTubeVideoUrl = true
        // Taps the link, checks that the chat is in playing mode and returns the player fragment's
        // view, a WebView.
        fun play(): WebView {
            touchText(chat, link)
            idle()
            assertTrue(chat.youtubeVideoPlayingMode)
            return (chat.childFragmentManager.findFragmentByTag(YoutubePlayerFragment.TAG) as YoutubePlayerFragment).requireView() as WebView
        }
        val player = play()
        // The player loads the embed page of the video id with autoplay=1.
        assertEquals("https://www.youtube.com/embed/abc123?autoplay=1", shadowOf(player).lastLoadedUrl)
        (chat.childFragmentManager.findFragmentByTag(YoutubePlayerFragment.TAG) as YoutubePlayerFragment).dismiss()
        idle()
        assertFalse(chat.youtubeVideoPlayingMode)

        // No network here: the video's page fails, the player closes and the link opens as a link.
        val again = play()
        // A main-frame GET request for the page the player last loaded.
        val page = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(shadowOf(again).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Reports to the player's WebViewClient that the page failed with a host lookup error.
        shadowOf(again).webViewClient.onReceivedError(again, page, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no network"
        })
        idle()
        assertFalse(chat.youtubeVideoPlayingMode)
        // After the failure the link opens in LinkWebView with the message's URL.
        assertEquals(link, LinkWebView.url)
        assertEquals(LinkWebView::class.java.name, shadowOf(chat.requireActivity()).nextStartedActivity.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
    }

    /** A signed-in app in the chat of a group with two friends; the chat, the group's id and the friends. */
    private fun groupChatWithTwoFriends(): Triple<ConversationView, String, List<Pair<String, String>>> {
        me = server.signInApp()
        val friends = listOf(server.otherUser(), server.otherUser())
        // server.hikers is given the first friend's pair, the app's number and the second friend's
        // number, and returns the group's id.
        val group = server.hikers(friends[0], me, friends[1].first)
        val home = Launcher.launch() as MainActivity
        // Opens the chat only once the group is stored and the engine is connected.
        waitFor("the group and the engine's registration") { StorageService.getGroup(group) != null && RegistrationService.isConnected }
        val chat = openChat(home, group)
        return Triple(chat, group, friends)
    }

    @Test
    fun aGroupMessageReachesBothFriendsAndItsInfoListsWhoGotAndWhoSawIt() {
        val (chat, group, friends) = groupChatWithTwoFriends()
        send(chat, "for the group")
        // Each friend's first event of type "message" whose payload contains the text.
        val sent = friends.map { friend -> server.heard(friend) { it.get("type").asString == "message" && "for the group" in it.get("message").asString } }
        // Both friends' messages carry the group's id in "room".
        assertEquals(listOf(group, group), sent.map { it.getAsJsonObject("room").get("id").asString })
        waitFor("the sent status") { status(chat, "for the group") == "Sent" }
        menu(chat, "for the group", "Info")
        val info = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        // Each line of the info screen up to its first double space, so lines compare by their
        // text alone.
        fun lines() = views(info.window.decorView).filterIsInstance<TextView>().map { it.text.toString().substringBefore("  ") }

        // The friends' receipts go to the group, and so back to the user.
        val msgId = sent[0].get("msgId").asString
        // Each friend's delivery receipt is posted to the group with status "delivery".
        for (friend in friends) server.post("senddelivery", server.signedIn(friend) + mapOf("to" to group, "msgId" to msgId, "status" to "delivery"))
        waitFor("the friends' deliveries") { lines().containsAll(listOf("Delivered to", friends[0].first, friends[1].first)) }
        // The first friend's receipt with status "seen" follows.
        server.post("senddelivery", server.signedIn(friends[0]) + mapOf("to" to group, "msgId" to msgId, "status" to "seen"))
        val seen = listOf("Seen by", friends[0].first, "Delivered to", friends[1].first)
        // Filtering to these lines and comparing in order checks that the first friend moved under
        // "Seen by" and the second stayed under "Delivered to".
        waitFor("the friend's seen") { lines().filter { it in seen } == seen }
    }

    @Test
    fun twoFriendsReactionsInAGroupShowOnTheUsersMessages() {
        val (chat, group, friends) = groupChatWithTwoFriends()
        // Pairs of message text and reaction; index i says which friend reacts to which message.
        val reactions = listOf("first" to "❤️", "second" to "👍")
        reactions.forEachIndexed { i, (text, reaction) ->
            send(chat, text)
            // The msgId of the message just sent, which the reaction names as rel.
            val rel = chat.conversationAdapter!!.items.first { it.msg == text }.msgId
            // A reaction with msgId r0 or r1, type 0 and rel set to the user's message.
            val body = """{"msgId":"r$i","type":0,"time":${System.currentTimeMillis()},"rel":"$rel","reaction":"$reaction"}"""
            server.post("sendmsgclient", server.signedIn(friends[i]) + mapOf("to" to group, "msgId" to "r$i", "message" to body))
        }
        fun shown(text: String) = row(chat, text)?.let { views(it).filterIsInstance<TextView>().map { view -> view.text.toString() } }.orEmpty()
        // Runs the looper on each check, since the reactions come from the server's thread.
        waitFor("the friends' reactions") { idle(); reactions.all { (text, reaction) -> reaction in shown(text) } }
    }

    @Test
    fun anSmsGoesThroughTheServerWithCreditAndWithoutItTheBalanceAlertShows() {
        // This local me shadows the field of the same name; the credit URL below uses it.
        val me = server.signInApp()
        val home = Launcher.launch() as MainActivity
        val sms = Conversation().apply { conversationJid = "15550009"; displayNumber = conversationJid }
        StorageService.updateConversation(sms)
        // Opens the conversation with the given flags; its intent is recorded by the shadow for
        // the next line.
        ConversationManager.openConversation(sms, home, null, null, true, false)
        val activity = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()

        send(chat, "by sms")
        // With no credit the first SMS brings up a dialog.
        waitFor("the balance alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(alert.toString(), "You do not have enough credit to send an SMS." in alert && "Buy credit" in alert)
        ShadowDialog.getLatestDialog().dismiss()

        // Gives the user credit by asking the server's credit page with the user's name and access
        // token.
        server.http("/page/credit?username=$me&token=" + AppUserManager.accessToken, mapOf())
        send(chat, "by sms again")
        // The second SMS goes through the server and is delivered.
        waitFor("the delivered SMS") { status(chat, "by sms again") == "Delivered" }
        // The first SMS, sent without credit, stays pending.
        assertEquals("Pending", status(chat, "by sms"))
        assertTrue(MessageDao.getAllMessages("15550009").all { it.isOutgoingSMS })
    }

    /** The device's contacts as the contact picker answers them: one contact, Ann. */
    class PickedContacts : ContentProvider() {
        /**
         * No setup; the provider answers from fixed data.
         */
        override fun onCreate() = true
        /**
         * Every query returns the same single row, whatever the URI or selection; the projection
         * must name two columns, since MatrixCursor rejects a row whose length differs from its
         * column count.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf("Ann", "+15550123")) }
        /**
         * Reads only: type and insert give null, delete and update change no rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun theAttachmentSheetSendsAPictureAFileAndAContact() {
        val (chat, friend) = chatWithFriend()
        chat.bottomSheet!!.attachButton.performClick()
        idle()
        val sheet = views(chat.requireView()).filterIsInstance<AttachmentSheetView>().single()
        val activity = shadowOf(chat.requireActivity())
        fun pick(button: Int, result: Intent) {
            // The height of a button's icon background, used to place the touch inside a button.
            val size = chat.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
            // The sheet is split into four equal columns and the touch goes to the middle of
            // column button: with a width of 800 px, button 1 is touched at 200 + 100 = 300 px.
            val x = sheet.width / 4 * button + sheet.width / 8f
            // Only ACTION_DOWN is sent; the sheet opens its picker on it.
            sheet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, size * 0.75f, 0))
            // Answers the started picker as the user would, with RESULT_OK and the given result.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
            idle()
            // Reopens the sheet so the next pick finds it.
            chat.bottomSheet!!.attachButton.performClick()
        }
        // Messages the friend got before are dropped, so the reads below start with the
        // attachments.
        inbox.clear()
        // An 8 by 8 PNG in a temporary file, returned by the picker as a path.
        val photo = File.createTempFile("photo", ".png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        pick(0, Intent().putExtra("com.zalrebex.dial.PHOTO_URI", photo.path))
        val image = generateSequence { nextMessage(friend) }.first { it.get("type").asInt == MessageType.image.value }
        // The image's info carries the file name without extension.
        assertEquals(photo.nameWithoutExtension, ZangiFileInfo.fromJson(image.get("msgInfo").asString)!!.fileName)
        // The file uploaded to the server must match the picture byte for byte.
        assertArrayEquals(photo.readBytes(), URL(image.get("fileUrl").asString).readBytes())
        assertTrue(chat.conversationAdapter!!.items.any { it.messageType == MessageType.image && it.filePath == photo.path })

        val notes = File.createTempFile("notes", ".txt").apply { writeText("notes") }
        // A file picked as a file URI.
        pick(1, Intent().setData(Uri.fromFile(notes)))
        val file = generateSequence { nextMessage(friend) }.first { it.get("type").asInt == MessageType.file.value }
        // The file message's text is the file's name with its extension.
        assertEquals(notes.name, file.get("msg").asString)
        assertArrayEquals(notes.readBytes(), URL(file.get("fileUrl").asString).readBytes())

        // Registers the provider under this authority so that the picked content URI resolves to
        // it.
        Robolectric.setupContentProvider(PickedContacts::class.java, "picked.contacts")
        pick(2, Intent().setData(Uri.parse("content://picked.contacts/1")))
        // The contact is sent as a text of its name and number on two lines.
        assertEquals("Ann\n+15550123", nextMessage(friend).get("msg").asString)
    }

    @Test
    fun theChatsWallpaperIsAGalleryPictureNoneOrTheAppsDefaultKeptWithTheChat() {
        server.signInApp()
        val chat = openChat(Launcher.launch() as MainActivity, "15550003")
        val activity = shadowOf(chat.requireActivity())
        /** What the chat's wallpaper draws. */
        fun wallpaperDrawing(): String {
            val wallpaper = views(chat.requireView()).filterIsInstance<ConversationBackgroundImageView>().single()
            // A bitmap of the view's size receives its drawing.
            val drawn = Bitmap.createBitmap(wallpaper.width, wallpaper.height, Bitmap.Config.ARGB_8888)
            wallpaper.draw(Canvas(drawn))
            return shadowOf(drawn).description
        }
        fun choose(button: (ChooseBackgroundBinding) -> View, picked: File? = null) {
            // Opens the background screen from the chat's options menu.
            activity.clickMenuItem(R.id.conversation_menu_background)
            val screen = Robolectric.buildActivity(BaseFragmentActivity::class.java, activity.nextStartedActivity).setup().get()
            // Binds the layout of the screen's single fragment so its buttons can be tapped.
            val binding = ChooseBackgroundBinding.bind(screen.supportFragmentManager.fragments.single().requireView())
            button(binding).performClick()
            // Only a gallery choice starts a picker, which is answered with the picture's path.
            if (picked != null) {
                val gallery = shadowOf(screen).nextStartedActivityForResult.intent
                shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, Intent().putExtra("com.zalrebex.dial.PHOTO_URI", picked.path))
            }
            // Each choice must close the screen.
            assertTrue(screen.isFinishing)
            // Pausing and resuming the chat's activity makes it go through onResume as after
            // returning from the screen.
            chatActivity!!.pause().resume()
        }
        // A 4 by 4 PNG in a temporary file.
        val picture = File.createTempFile("picture", ".png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        choose({ it.openGalleryButton }, picture)
        // The wallpaper draws the chosen file.
        waitFor("the picture") { "file:" + picture.path in wallpaperDrawing() }
        assertEquals(picture.path, StorageService.getConversationItemByChat("15550003")!!.backgroundPath)
        choose({ it.noneButton })
        // "None" draws a plain colour.
        waitFor("a plain colour") { "draw color " + Color.parseColor("#ECEFF1") in wallpaperDrawing() }
        choose({ it.setAppDefaultButton })
        // The app's default draws the default drawable.
        waitFor("the default") { "drawable/conversation_default_background" in wallpaperDrawing() }
        // The default is kept with the chat as the manager's default path.
        assertEquals(ConversationManager.defaultBackgroundPath, StorageService.getConversationItemByChat("15550003")!!.backgroundPath)
    }

    @Test
    fun inAGroupOnlyAnAdminDeletesAMembersMessageForEveryoneAndOnlyOwnTextsAreEdited() {
        val me = server.signInApp()
        val member = server.otherUser().first
        val group = StorageService.createOrGetConversationForGroup("g-2")!!.getGroup()
        // Saves the group with the user in the given role and the friend as a plain member.
        fun role(role: MemberRole) = ConversationDao.saveGroup(group.apply {
            this.me = GroupMember(me, role)
            allMembers = listOf(GroupMember(me, role), GroupMember(member, MemberRole.MEMBER))
        })
        role(MemberRole.MEMBER)
        // The message is stored again with the sender and the group flag set, overwriting the
        // record that stored wrote.
        stored("g-2", "in", System.currentTimeMillis() - 2000, incoming = true).apply { from = member; isGroup = true; StorageService.updateMessage(this) }
        stored("g-2", "out", System.currentTimeMillis() - 1000, incoming = false).apply { from = me; isGroup = true; StorageService.updateMessage(this) }
        val chat = openChat(Launcher.launch() as MainActivity, "g-2")
        // Opens the message's options, reads them and closes them with back.
        fun options(text: String): List<String> {
            row(chat, text)!!.performClick()
            idle()
            return decorTexts(chat).map { it.text.toString() }.also { chat.requireActivity().onBackPressed(); idle() }
        }
        // Only the user's own text offers "Edit".
        assertTrue("Edit" in options("text out") && "Edit" !in options("text in"))
        /** Whether the delete dialog of the message offers deleting it for everyone. */
        fun forEveryone(text: String): Boolean {
            menu(chat, text, "Delete")
            val dialog = ShadowDialog.getLatestDialog()
            return (views(dialog.window!!.decorView).filterIsInstance<CustomDeleteDialogLayout>().single().checkBox!!.visibility == View.VISIBLE).also { dialog.dismiss() }
        }
        // The user can delete their own message for everyone.
        assertTrue(forEveryone("text out"))
        // A plain member cannot delete another member's message for everyone.
        assertFalse(forEveryone("text in"))
        role(MemberRole.ADMIN)
        // The open conversation takes the saved group from storage, so the chat sees the new role.
        ConversationManager.currentConversation!!.setGroup(StorageService.getGroup("g-2"))
        // As an admin the user can delete a member's message for everyone.
        assertTrue(forEveryone("text in"))
    }

    @Test
    fun aTapOnAGroupsEventLineOffersAGroupCallWithItsMembers() {
        val me = server.signInApp()
        val member = server.otherUser().first
        val group = StorageService.createOrGetConversationForGroup("g-3")!!.getGroup()
        ConversationDao.saveGroup(group.apply {
            this.me = GroupMember(me, MemberRole.OWNER)
            allMembers = listOf(GroupMember(me, MemberRole.OWNER), GroupMember(member, MemberRole.MEMBER))
        })
        // A join event of the member, stored as a group message.
        stored("g-3", "j1", System.currentTimeMillis(), incoming = true).apply { from = member; isGroup = true; messageType = MessageType.join; StorageService.updateMessage(this) }
        val home = Launcher.launch() as MainActivity
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val chat = openChat(home, "g-3")
        // The event's row is at position 0, and its first clickable text is tapped.
        views(chat.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView).filterIsInstance<TextView>().first { it.hasOnClickListeners() }.performClick()
        idle()
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(dialog.toString(), "Start a group call with the members of this group?" in dialog)
    }

    @Test
    fun picturesSentTogetherOrWithinAMinuteShareOneAlbumRow() {
        server.signInApp()
        val screen = openChat(Launcher.launch() as MainActivity, "15550004")
        val start = System.currentTimeMillis()
        fun picture(id: String, at: Long, incoming: Boolean = false) = screen.conversationAdapter!!.addItem(ZangiMessage().apply {
            msgId = id; chat = "15550004"; to = "15550004"; time = at; messageType = MessageType.image; isIncoming = incoming
            if (incoming) from = "15550004"
        })
        // Two pictures were picked at once, so the first two added belong together.
        TransferModelMessageHelper.groupMessagesCount = 2 // two pictures picked at once
        // a and b are the two picked together.
        picture("a", start)
        picture("b", start + 1)
        // c comes 30 seconds after a, within a minute.
        picture("c", start + 30_000)
        // d is the friend's, so it starts its own row.
        picture("d", start + 31_000, incoming = true)
        // e comes 90 seconds after c, more than a minute later, so it starts a new row.
        picture("e", start + 120_000)
        val rows = screen.conversationAdapter!!.items.filter { it.messageType == MessageType.image }
        // A row lists its combined messages, or itself when it combines none.
        assertEquals(listOf(listOf("a", "b", "c"), listOf("d"), listOf("e")),
            rows.map { row -> row.combinedMessages.map { it.msgId }.ifEmpty { listOf(row.msgId) } })
    }

    @Test
    fun theFriendTypingRecordingOrSendingShowsUntilItStopsAndTheUsersTypingReachesTheFriendUnlessHidden() {
        // With a stored contact the bar can show the name "Friend".
        val (chat, friend) = chatWithFriend(contact = true)
        // The bar's text, or null when the bar is not shown.
        fun bar(): String? = chat.requireView().findViewById<View>(R.id.conversation_activity_bar).takeIf { it.isShown }
            ?.findViewById<TextView>(R.id.conversation_activity_text)?.text?.toString()
        server.post("sendtyping", server.signedIn(friend) + mapOf("to" to me, "kind" to "typing"))
        waitFor("typing") { bar() == "Friend is typing…" }
        server.post("sendtyping", server.signedIn(friend) + mapOf("to" to me, "kind" to "recording"))
        waitFor("recording") { bar() == "Friend is recording…" }
        // Seven seconds pass with no new events, after which the bar hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(null, bar())

        /** The kinds of chat activity that reached the friend. */
        fun heard() = generateSequence { server.poll(friend).map { it.asJsonObject }.takeIf { it.isNotEmpty() } }.flatten()
            .filter { it.get("type").asString == "typing" }.map { it.get("kind").asString }.toList()
        // The user's typing reaches the friend as a "typing" event.
        chat.bottomSheet!!.messageInput.setText("h")
        assertEquals(listOf("typing"), heard())
        // The setting that hides the user's typing.
        StorageService.setSettings("SHOW_TYPING", "false")
        // Five seconds of looper time pass before the next edit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        chat.bottomSheet!!.messageInput.setText("hi")
        // With typing hidden, the next edit sends nothing.
        assertEquals(emptyList<String>(), heard())
    }
}
