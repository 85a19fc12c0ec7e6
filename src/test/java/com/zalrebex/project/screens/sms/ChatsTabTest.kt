/*
 * Drives the home screen's chats tab end to end against a TestServer rule. Conversations are
 * seeded into StorageService by chat(), the app is launched, and the list is read back as the
 * ChatSearchAdapter's items, while messages from another test user arrive through the server.
 * Views are found by walking the window's view tree. Rows are bound by forcing a measure and
 * layout of the RecyclerView, and each UI step is followed by idling the main looper a little past
 * one second. Opened chats are checked through the intent the home activity started, whose extras
 * name the fragment class and carry its arguments. Further tests drive the selection bar, search
 * and its filters, the battery question, the avatar menu window and the hidden chats code.
 */
package com.zalrebex.project.screens.sms

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.PhoneBook
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.answerPermissions
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.settings.more.settings.ChatSettingsFragment
import com.zalrebex.project.screens.settings.passCode.LockPasswordFragment
import com.zalrebex.project.screens.settings.premium.PremiumOverInfoPage
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchContactItemView
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchMediaItemView
import com.zalrebex.project.screens.sms.search.searchViewItems.SearchMessageItemView
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.AlertDialogUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/** The chats tab, driven from the start: the list and its live refresh, selection, the menu, search and hidden chats. */
@RunWith(RobolectricTestRunner::class)
class ChatsTabTest {
    /**
     * The rule is made anew for each test. signInApp, otherUser, post and heard are how the tests
     * act as other accounts, and the first value of an otherUser pair serves as both a chat jid
     * and a phone number.
     */
    @get:Rule
    val server = TestServer()

    /**
     * Set an hour back so every seeded time is older than a message the server sends now. For
     * example, a chat at now - 50_000 is about 61 minutes old, so a live hello goes above it.
     */
    private val now = System.currentTimeMillis() - 3_600_000

    /** No battery question before a chat opens; the last tap (a second earlier taps are dropped) is of no test before. */
    @Before
    fun setUp() {
        ZangiConfigurationService.putBoolean("com.zalrebex.dial.WHITE_LIST_ASKED", true, true)
        Constants.lastTime = 0
    }

    /**
     * Idles for 1100 ms, a little over the second in which a repeated tap is dropped. Delayed work
     * in that window runs, and the next tap counts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    /**
     * Walks the tree in pre-order: the view first, then each child's subtree by index. A view that
     * is not a group yields just itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** A chat with jid whose last message (incoming, seen unless unseen) came at time. */
    private fun chat(jid: String, time: Long, text: String = "text $jid", pinned: Boolean = false, type: MessageType = MessageType.text, unseen: Boolean = false) {
        // The message id joins m, the jid and the time. Two calls for one jid at different times
        // therefore store two messages, and a search result's MSG_ID can be looked up by that id.
        val message = ZangiMessage().apply {
            msgId = "m$jid$time"; chat = jid; from = jid; to = jid; msg = text; this.time = time; messageType = type
            isIncoming = true; isSeen = !unseen; status = MessageStatus.delivery
        }
        StorageService.updateMessage(message)
        // The conversation is written with this message as its last one, so a later call for the
        // same jid replaces the shown message while both stay stored. In the unread test, two
        // unseen messages give a badge of 2.
        StorageService.updateConversation(Conversation().apply {
            conversationJid = jid; displayNumber = jid; zangiMessages = message; lastMessage = text; lastUpdateDate = time
            // A pinned chat's pin date is its message time, and unpinned chats keep 0; the sort
            // test shows that pin dates decide the order among pinned chats.
            isPinned = pinned; pinnedDate = if (pinned) time else 0
        })
    }

    private fun home(): MainActivity = (Launcher.launch() as MainActivity).also { idle() }

    /**
     * Picks the first RecyclerView whose adapter is a ChatSearchAdapter. first() throws if none is
     * attached yet.
     */
    private fun list(home: MainActivity) = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is ChatSearchAdapter }

    /** The chats in the list's order. */
    private fun jids(list: RecyclerView) = (list.adapter as ChatSearchAdapter).items.map { (it as Conversation).conversationJid }

    private fun row(list: RecyclerView, jid: String): ConversationListItem {
        // Measures and lays out at exactly 480 by 2000 px so the RecyclerView binds its rows;
        // without a layout it has no children to search. Rows lying past 2000 px are not bound and
        // cannot be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        // Returns the first bound row whose conversation has this jid, and throws if none is
        // bound.
        return views(list).filterIsInstance<ConversationListItem>().first { it.conversation?.conversationJid == jid }
    }

    /**
     * Matches by shown text, and the view must actually be shown, not just present in the tree.
     */
    private fun emptyStateShown(home: MainActivity) = views(home.window.decorView).any { it is TextView && it.isShown && it.text == "No chats yet" }

    private fun menu(home: MainActivity, id: Int) {
        // Calls the activity's menu handler directly with the options panel feature, as picking a
        // toolbar item would, then idles.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home.toolbar.menu.findItem(id))
        idle()
    }

    /**
     * single() fails unless exactly one bar is in the container, so this is only called while a
     * selection is open.
     */
    private fun bar(home: MainActivity) = views(home.binding.containerExtendBar).filterIsInstance<ExtendedBar>().single()

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The fragment the next screen the app started shows. */
    private fun nextScreen(home: MainActivity): Intent = shadowOf(home).nextStartedActivity

    private fun search(home: MainActivity, key: String) {
        // Opens the toolbar search, then sets the key into its single EditText. Results come
        // later, which is why waits follow each call.
        home.toolbar.menu.performIdentifierAction(R.id.searchSms, 0)
        views(home.searchView).filterIsInstance<EditText>().single().setText(key)
    }

    /**
     * Section headers sit among the items as enum entries, and their names give the sections in
     * order.
     */
    private fun sections(list: RecyclerView) = (list.adapter as ChatSearchAdapter).items.filterIsInstance<Enum<*>>().map { it.name }

    @Test
    fun theListKeepsPinnedChatsFirstThenTheNewestAndAnArrivingMessageMovesItsChatUpWithItsBadge() {
        val me = server.signInApp()
        val friend = server.otherUser()
        chat(friend.first, now - 50_000)
        chat("15550001", now - 30_000)
        chat("15550002", now - 20_000)
        chat("15550003", now - 90_000, pinned = true)
        val home = home()
        assertEquals("Chats", home.tabLayout.getTabAt(home.binding.pager.currentItem)!!.text)
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val list = list(home)
        // The pinned chat leads even though it is the oldest (now - 90_000). The rest go newest
        // first: -20_000, -30_000, then the friend at -50_000.
        assertEquals(listOf("15550003", "15550002", "15550001", friend.first), jids(list))

        // A text message stamped with the current time and posted as the friend to me, so it is
        // newer than every seeded chat.
        val hello = """{"msgId":"h1","msg":"hello","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "h1", "message" to hello))
        // Idles on each poll so the list refresh runs. The friend's chat moves up just under the
        // pinned one, which keeps first place.
        waitFor("the friend's chat under the pinned one") { idle(); jids(list) == listOf("15550003", friend.first, "15550002", "15550001") }
        val row = row(list, friend.first)
        // The badge counts the one new message, and the row shows its text.
        assertEquals("1", row.findViewById<TextView>(R.id.conversation_list_item_unread).text.toString())
        assertEquals("hello", row.findViewById<TextView>(R.id.conversation_list_item_message).text.toString())

        // A tap opens the chat in the conversation screen.
        row.performClick()
        idle()
        val opened = nextScreen(home)
        // The started intent names the fragment class and carries the jid in its arguments bundle.
        assertEquals(ConversationView::class.java.name, opened.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        assertEquals(friend.first, opened.getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!.getString(ConversationManager.JID))

        // The menu's delete all empties the list.
        menu(home, R.id.delete_history_list)
        confirm()
        // Both the store and the adapter end up empty, and the empty state is shown.
        assertEquals(0, StorageService.getConversations().size)
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(emptyStateShown(home))
    }

    @Test
    fun aChatReadAndLeftShowsNoUnreadCountOnItsRow() {
        server.signInApp()
        // Two unseen messages in one chat give a badge of 2.
        chat("15550001", now - 30_000, unseen = true)
        chat("15550001", now - 20_000, unseen = true)
        // start() returns the controller, so home can be paused and resumed around the chat.
        val home = Launcher.start()
        idle()
        val list = list(home.get() as MainActivity)
        fun unread() = row(list, "15550001").findViewById<TextView>(R.id.conversation_list_item_unread)
        assertEquals("2", unread().text.toString())

        row(list, "15550001").performClick()
        idle()
        home.pause()
        // The chat is opened from the started intent and then closed. Back on home, the badge must
        // be gone.
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, nextScreen(home.get() as MainActivity)).setup()
        idle()
        chat.pause().stop().destroy()
        home.resume()
        idle()
        assertEquals(View.GONE, unread().visibility)
    }

    @Test
    fun selectedChatsArePinnedUnpinnedMutedAndDeletedFromTheSelectionBar() {
        server.signInApp()
        chat("15550001", now - 30_000)
        chat("15550002", now - 20_000)
        val home = home()
        val list = list(home)

        // A long press starts a selection of that chat, and the bar counts it.
        row(list, "15550001").performLongClick()
        assertEquals("1", bar(home).countOfSelectionTextView!!.text)
        // With an unpinned chat selected, the key tagged UNPIN_MESSAGE_BUTTON is the one that pins
        // it, as the toast shows.
        bar(home).getItemByTag(ScreenTabSMSToolBarTags.UNPIN_MESSAGE_BUTTON.getValue())!!.performClick()
        idle()
        assertEquals("Chat pinned", ShadowToast.getTextOfLatestToast())
        // Once pinned, 15550001 goes above the newer 15550002.
        assertEquals(listOf("15550001", "15550002"), jids(list))
        assertTrue(StorageService.getConversationItemByChat("15550001")!!.isPinned)

        // A pinned chat's selection shows the unpin button in the pin key's place.
        row(list, "15550001").performLongClick()
        assertEquals(null, bar(home).getItemByTag(ScreenTabSMSToolBarTags.UNPIN_MESSAGE_BUTTON.getValue()))
        bar(home).getItemByTag(ScreenTabSMSToolBarTags.PIN_MESSAGE_BUTTON.getValue())!!.performClick()
        idle()
        assertEquals("Chat unpinned", ShadowToast.getTextOfLatestToast())
        // Once unpinned, it falls back under the newer chat.
        assertEquals(listOf("15550002", "15550001"), jids(list))

        // Mute: the dialog's lengths; the row shows the mark.
        row(list, "15550002").performLongClick()
        row(list, "15550001").performClick()
        assertEquals("2", bar(home).countOfSelectionTextView!!.text)
        // The mute key here is tagged UNMUTE_MESSAGE_BUTTON.
        bar(home).getItemByTag(ScreenTabSMSToolBarTags.UNMUTE_MESSAGE_BUTTON.getValue())!!.performClick()
        idle()
        val mute = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Mute for 8 hours", "Mute until turned back on", "Unmute"), (0 until mute.listView.count).map { mute.listView.adapter.getItem(it).toString() })
        // Item 0 mutes for 8 hours. Both selected chats take it: one is checked in the mute
        // service, the other by the mark on its row.
        shadowOf(mute.listView).performItemClick(0)
        idle()
        assertTrue(ZangiMuteService.getInstance().getMute("15550001")!!.isMuted)
        assertEquals(View.VISIBLE, row(list, "15550002").findViewById<View>(R.id.conversation_list_item_muted).visibility)

        // Select all, then delete them.
        menu(home, R.id.select_all_list)
        assertEquals("2", bar(home).countOfSelectionTextView!!.text)
        bar(home).getItemByTag(ScreenTabSMSToolBarTags.DELETE_MESSAGE_BUTTON.getValue())!!.performClick()
        idle()
        confirm()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(0, views(home.binding.containerExtendBar).filterIsInstance<ExtendedBar>().size)
    }

    @Test
    fun afterTheHomeScreenIsMadeAgainALongPressStillShowsTheSelectionBar() {
        server.signInApp()
        chat("15550001", now - 30_000)
        // The home screen is made again (a rotation): the fragment manager brings the chats tab back.
        val home = Launcher.start().recreate().get() as MainActivity
        idle()
        // After recreation, the long press on the restored list must still open the bar with one
        // chat counted.
        row(list(home), "15550001").performLongClick()
        assertEquals("1", bar(home).countOfSelectionTextView!!.text)
    }

    @Test
    fun aRowTellsWhatKindOfMessageCameLast() {
        server.signInApp()
        // jids() returns the list newest first, 15550001 to 15550004, which is the order of the
        // expected lines. The pin and delete rows name the sender by jid because chat() sets no
        // other name.
        chat("15550001", now - 10_000, "4", type = MessageType.voice)
        chat("15550002", now - 20_000, "", type = MessageType.image)
        chat("15550003", now - 30_000, "0", type = MessageType.pin)
        chat("15550004", now - 40_000, "", type = MessageType.delete)
        val list = list(home())
        assertEquals(listOf("Voice message", "Photo", "15550003 unpinned a message", "15550004 deleted this message"),
            jids(list).map { row(list, it).findViewById<TextView>(R.id.conversation_list_item_message).text.toString() })
    }

    @Test
    fun chatsArrivingInAnEmptyTabAreAllSelectedAndDeletedLeavingNoChatsYet() {
        // No chats are seeded, so the first one comes from the server while the tab is empty.
        val me = server.signInApp()
        val friend = server.otherUser()
        val home = home()
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val list = list(home)
        val hello = """{"msgId":"h1","msg":"hello","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "h1", "message" to hello))
        waitFor("the friend's chat") { idle(); jids(list) == listOf(friend.first) }
        // Select all is offered once the list has a chat.
        assertTrue(home.toolbar.menu.findItem(R.id.select_all_list).isVisible)

        menu(home, R.id.select_all_list)
        assertEquals("1", bar(home).countOfSelectionTextView!!.text)
        // This time the delete comes from the menu, not from the selection bar.
        menu(home, R.id.delete_history_list)
        confirm()
        assertEquals(0, StorageService.getConversations().size)
        assertTrue(emptyStateShown(home))
    }

    @Test
    fun theMenuOpensTheChatSettingsAndTheLockSetUpAndHasNoWipeCode() {
        server.signInApp()
        chat("15550001", now - 30_000)
        val home = home()
        // A selection's end shows the menu again, without Wipe code.
        row(list(home), "15550001").performLongClick()
        row(list(home), "15550001").performClick()
        assertFalse(home.toolbar.menu.findItem(R.id.wipe_passcode).isVisible)
        // Each menu pick starts a screen whose FRAGMENT_CLASS is then read.
        menu(home, R.id.settings_button)
        assertEquals(ChatSettingsFragment::class.java.name, nextScreen(home).getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        menu(home, R.id.lock)
        assertEquals(LockPasswordFragment::class.java.name, nextScreen(home).getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
    }

    @Test
    fun searchShowsChatsContactsAndMessagesInSectionsAndEachFilterItsKind() {
        server.signInApp()
        chat("15550001", now - 30_000, "meet at noon")
        chat("15550002", now - 20_000, "holiday", type = MessageType.image)
        chat("15550003", now - 10_000, "unseen", unseen = true)
        // A phone contact with no chat, to be found by name.
        ContactNumberDao.replaceContacts(listOf(Contact().apply {
            identifire = "c9"; name = "Noor"; addContactNumberObject(ContactNumber().apply { number = "15550009"; fullNumber = "15550009" })
        }))
        val home = home()
        val list = list(home)

        // The key no matches the contact Noor and the message meet at noon, so exactly those two
        // sections appear.
        search(home, "no")
        waitFor("the sections") { idle(); sections(list) == listOf("TITLE_OTHER_CONTACTS", "TITLE_MESSAGES") }
        // A message found opens its chat at that message.
        views(list).filterIsInstance<SearchMessageItemView>().single().performClick()
        idle()
        val args = nextScreen(home).getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!
        assertEquals("15550001", args.getString(ConversationManager.JID))
        // MSG_ID is the stored row id of the found message, looked up by the id that chat() gave
        // it.
        assertEquals(StorageService.getMessageById("m15550001${now - 30_000}")!!.id, args.getLong(ConversationManager.MSG_ID))

        // A contact who is no app user is invited by SMS.
        search(home, "Noo")
        waitFor("the contact") { idle(); views(list).any { it is SearchContactItemView } }
        views(list).filterIsInstance<SearchContactItemView>().single().performClick()
        waitFor("the invitation SMS") { shadowOf(home).peekNextStartedActivity()?.action == Intent.ACTION_SENDTO }
        assertEquals("smsto:15550009", shadowOf(home).nextStartedActivity.data.toString())

        search(home, "")
        // With an empty key, each filter alone leaves just its own section: the unread filter for
        // the unseen chat, the photos filter for the image chat.
        for ((filter, section) in listOf(R.string.search_filter_unread to "UNREAD_TITLE", R.string.search_filter_photos to "PHOTOS_TITLE")) {
            views(home.searchView).filterIsInstance<TextView>().first { it.text == home.getString(filter) }.performClick()
            waitFor(section) { idle(); sections(list) == listOf(section) }
        }
        // The photos result is one media row for the single image message.
        assertEquals(1, views(list).filterIsInstance<SearchMediaItemView>().size)
    }

    @Test
    fun thePhotosFilterFindsThePhotoOfANewKeyThatDoesNotStartWithTheLastOne() {
        server.signInApp()
        chat("15550002", now - 20_000, "holiday", type = MessageType.image)
        chat("15550004", now - 10_000, "beach", type = MessageType.image)
        val home = home()
        val list = list(home)
        // Lists the messages the search found, by their text.
        fun found() = (list.adapter as ChatSearchAdapter).items.filterIsInstance<ZangiMessage>().map { it.msg }

        search(home, "")
        views(home.searchView).filterIsInstance<TextView>().first { it.text == home.getString(R.string.search_filter_photos) }.performClick()
        // The empty key with the photos filter finds both images.
        waitFor("both photos") { idle(); found().toSet() == setOf("holiday", "beach") }
        val input = views(home.searchView).filterIsInstance<EditText>().single()
        input.setText("ho")
        // The key ho narrows the result to holiday.
        waitFor("the holiday photo") { idle(); found() == listOf("holiday") }
        // The key replaced by another of the same length.
        input.setText("be")
        // The wait ends once holiday is gone. beach must then be the whole result, even though be
        // does not extend ho.
        waitFor("the search for be") { idle(); "holiday" !in found() }
        assertEquals(listOf("beach"), found())
    }

    @Test
    fun friendsFromThePhonesContactsFoundByNameShowTheirNumbersAndOneOpensTheirChatWhereAMessageReachesThemAndAPersonWhoIsNoUserIsInvited() {
        server.signInApp()
        // ann and boris are used only by number, while bo is kept whole for server.heard.
        val ann = server.otherUser().first
        val bo = server.otherUser()
        val boris = server.otherUser().first
        chat(ann, now - 30_000)
        // Each row is an id, a name and a number with a plus. Carl's number belongs to no test
        // user.
        PhoneBook.install(listOf("1", "Ann", "+$ann"), listOf("2", "Bo", "+" + bo.first), listOf("3", "Carl", "+15550100"), listOf("4", "Boris", "+$boris"))
        val home = home()
        // Waits until both numbers are stored as app users before searching.
        waitFor("the friends known as app users") { listOf(bo.first, boris).all { StorageService.getContactNumber(it)?.isZangi == true } }
        val list = list(home)
        fun rows() = views(list).filterIsInstance<SearchContactItemView>()
        fun texts(row: View) = views(row).filterIsInstance<TextView>().map { it.text.toString() }

        search(home, "Bo")
        waitFor("the contacts") { idle(); rows().size == 2 }
        // Bo matches both Bo and Boris, but not Ann. Each row shows the name and the number as
        // saved, with its plus.
        assertEquals(setOf(listOf("Bo", "+" + bo.first), listOf("Boris", "+$boris")), rows().map(::texts).toSet())
        rows().first { texts(it)[0] == "Bo" }.performClick()
        idle()
        assertEquals(bo.first, sendInTheOpenedChat(home, "hi Bo"))
        // The server heard a message event for Bo whose payload holds the sent text.
        assertTrue(server.heard(bo) { it.get("type").asString == "message" }.get("message").asString.contains("hi Bo"))

        search(home, "Carl")
        // Carl is not a user, so his row offers Invite instead of a number, and a tap starts an
        // SMS.
        waitFor("the other contact") { idle(); rows().map(::texts) == listOf(listOf("Carl", "Invite")) }
        rows().single().performClick()
        waitFor("the invitation SMS") { shadowOf(home).peekNextStartedActivity()?.action == Intent.ACTION_SENDTO }
        assertEquals("smsto:15550100", shadowOf(home).nextStartedActivity.data.toString())
    }

    /** The chat the app opened last, where text is typed and sent; its jid. */
    private fun sendInTheOpenedChat(home: MainActivity, text: String): String? {
        // Consumes the next started intent, builds that activity and takes its single
        // ConversationView fragment. setup() runs first so the fragment and its bottom sheet
        // exist.
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, nextScreen(home)).setup().get()
            .supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
        chat.bottomSheet!!.messageInput.setText(text)
        chat.bottomSheet!!.sendButton.performClick()
        return chat.conversation?.conversationJid
    }

    /**
     * The order in which answerPermissions is expected to report the permissions that were asked.
     */
    private val contactsAndNotifications = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun theHomeScreenAsksForThePhonesContactsAndOnceTheyAreAllowedTheSearchFindsAFriendByName() {
        server.signInApp()
        val bagrat = server.otherUser().first
        PhoneBook.install(listOf("1", "Bagrat", "+$bagrat"), listOf("2", "Carl", "+15550100"))
        // Contacts are denied before launch, so the home screen has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS)
        val home = home()
        waitFor("the engine's registration") { RegistrationService.isConnected }
        // The contacts allowed, the notifications refused.
        assertEquals(contactsAndNotifications, answerPermissions(home, Manifest.permission.READ_CONTACTS))
        waitFor("the friend known as an app user") { StorageService.getContactNumber(bagrat)?.isZangi == true }
        search(home, "Bag")
        // The key Bag finds the contact Bagrat and not Carl.
        waitFor("the friend") { idle(); (list(home).adapter as ChatSearchAdapter).items.filterIsInstance<Contact>().map { it.name } == listOf("Bagrat") }
    }

    @Test
    fun refusingThePhonesContactsLeavesTheChatsListWorking() {
        server.signInApp()
        chat("15550001", now - 30_000)
        val home = home()
        // Nothing is allowed, yet both permissions are asked, and the chat row still opens its
        // chat.
        assertEquals(contactsAndNotifications, answerPermissions(home))
        idle()
        row(list(home), "15550001").performClick()
        idle()
        assertEquals("15550001", nextScreen(home).getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!.getString(ConversationManager.JID))
    }

    /** On a fresh install: the search for key, a tap on its result (as tap taps it), the battery question answered with button. */
    private fun tapAndAnswer(home: MainActivity, key: String, button: Int, tap: (RecyclerView) -> Unit) {
        // Marks the battery question as not yet asked, so it comes up after the tap.
        ZangiConfigurationService.putBoolean("com.zalrebex.dial.WHITE_LIST_ASKED", false, true)
        val list = list(home)
        search(home, key)
        // At least one section header means the results are in.
        waitFor("the result") { idle(); sections(list).isNotEmpty() }
        tap(list)
        // The tap closed the search: the whole list is back before the question is answered.
        waitFor("the whole list") { idle(); sections(list).isEmpty() }
        (AlertDialogUtils.getCurrentDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun onAFreshInstallTheTappedSearchResultOpensWhateverTheBatteryQuestionsAnswer() {
        server.signInApp()
        val bagrat = server.otherUser()
        val ani = server.otherUser().first
        chat(ani, now - 30_000)
        chat("15550001", now - 20_000)
        chat("15550002", now - 10_000)
        PhoneBook.install(listOf("1", "Bagrat", "+" + bagrat.first), listOf("2", "Ani", "+$ani"))
        val home = home()
        waitFor("the friends known as app users") { StorageService.getContactNumber(bagrat.first)?.isZangi == true }

        // A friend without a chat, the question cancelled: the friend's chat, where a message reaches the friend.
        tapAndAnswer(home, "Bag", DialogInterface.BUTTON_NEGATIVE) { list -> views(list).filterIsInstance<SearchContactItemView>().single().performClick() }
        assertEquals(bagrat.first, sendInTheOpenedChat(home, "hi Bagrat"))
        assertTrue(server.heard(bagrat) { it.get("type").asString == "message" }.get("message").asString.contains("hi Bagrat"))

        // A chat's result while other chats are listed, the question allowed: that chat, over the battery settings.
        tapAndAnswer(home, "Ani", DialogInterface.BUTTON_POSITIVE) { list -> row(list, ani).performClick() }
        // When the question is allowed, there are two starts in order: first the chat, then the
        // battery optimization settings.
        assertEquals(ani, nextScreen(home).getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!.getString(ConversationManager.JID))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextScreen(home).action)
    }

    @Test
    fun theWholeListASearchHandsBackHasTheChatsAsStoredWhenItComes() {
        server.signInApp()
        chat("15550001", now - 20_000)
        val home = home()
        home.toolbar.menu.performIdentifierAction(R.id.searchSms, 0)
        val tab = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().single()
        // The search closed: the whole list was loaded in the background, then a chat's message came.
        val loaded = tab.searchChatHelper!!.getInitialConversations()
        chat("15550002", now - 10_000)
        // Handing back that older list still shows both chats, newest first, matching what is
        // stored when the hand-back comes.
        tab.onSearchFinished(loaded, "")
        assertEquals(listOf("15550002", "15550001"), jids(list(home)))
    }

    /** The chats the search found. */
    private fun found(list: RecyclerView) = (list.adapter as ChatSearchAdapter).items.filterIsInstance<Conversation>().map { it.conversationJid }

    @Test
    fun searchFindsASurnameAndAStrangersNumberAndOnceClosedTheListTakesNewMessages() {
        val me = server.signInApp()
        val friend = server.otherUser()
        chat(friend.first, now - 20_000)
        // The friend's profile gets the surname Ruiz, and the stranger's conversation is named Bea
        // Ruiz.
        ZangiProfileServiceImpl.getInstance().updateProfileFromSync("Ana", "Ruiz", null, "+" + friend.first)
        chat("15550001", now - 10_000)
        StorageService.updateConversation(StorageService.getConversationItemByChat("15550001")!!.apply { name = "Bea Ruiz" })
        val home = home()
        waitFor("the engine's registration") { RegistrationService.isConnected }
        val list = list(home)

        // Lowercase ruiz finds both chats, so matching ignores case. A number then finds the
        // stranger by jid.
        search(home, "ruiz")
        waitFor("both chats") { idle(); found(list).toSet() == setOf(friend.first, "15550001") }
        search(home, "15550001")
        waitFor("the stranger's chat") { idle(); found(list) == listOf("15550001") }
        // A tap on a result opens its chat and closes the search.
        row(list, "15550001").performClick()
        idle()
        assertEquals("15550001", nextScreen(home).getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!.getString(ConversationManager.JID))
        assertFalse(home.searchView.isSearchOpen)

        // Back on the tab (after another tab), the search opens again; its back arrow closes it.
        home.binding.pager.currentItem = 1
        home.binding.pager.currentItem = 0
        idle()
        search(home, "Ruiz")
        assertTrue(home.searchView.isSearchOpen)
        // The close button is found by its content description.
        views(home.searchView).first { it.contentDescription == home.getString(R.string.close) }.performClick()
        val hello = """{"msgId":"h1","msg":"hello","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "h1", "message" to hello))
        // After the close, a new message from the friend puts that chat first with hello as its
        // text.
        waitFor("the new message") { idle(); found(list).firstOrNull() == friend.first && row(list, friend.first).findViewById<TextView>(R.id.conversation_list_item_message).text == "hello" }
    }

    @Test
    fun onceASearchIsClosedEveryChatRowHasItsDividerAgain() {
        server.signInApp()
        chat("15550001", now - 30_000)
        chat("15550002", now - 20_000)
        val home = home()
        val list = list(home)

        search(home, "15550001")
        waitFor("the chat found") { idle(); found(list) == listOf("15550001") }
        // The found chat is the last row: no divider under it.
        assertEquals(View.GONE, row(list, "15550001").dividerView!!.visibility)
        views(home.searchView).first { it.contentDescription == home.getString(R.string.close) }.performClick()
        // The whole list is back when no section header is left and both chats are listed.
        waitFor("the whole list") { idle(); sections(list).isEmpty() && found(list).size == 2 }
        // Both rows have their divider again.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf("15550002", "15550001").map { row(list, it).dividerView!!.visibility })
    }

    @Test
    fun theHiddenChatsCodeOpensThePremiumPageForAnUnpaidUserAndTurnsTheFeatureOff() {
        server.signInApp()
        chat("15550001", now - 30_000)
        chat("15550002", now - 20_000)
        val hidden = PassCodeController.conversationConfRepository
        // Code 2468 is set and 15550002 hidden, then the feature is turned on, so the list shows
        // only 15550001.
        runBlocking {
            hidden.setCode("2468")
            hidden.setVisibilityStatus("15550002")
        }
        hidden.setEnable(true)
        val home = home()
        val list = list(home)
        assertEquals(listOf("15550001"), jids(list))

        // For a user without premium, typing the code into search starts the premium page and
        // turns the feature off.
        search(home, "2468")
        waitFor("the premium page") { idle(); shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(PremiumOverInfoPage::class.java.name, nextScreen(home).getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        waitFor("the feature off") { idle(); !PassCodeController.conversationHideFutureIsEnable() }
    }

    @Test
    fun theAvatarMenuShowsTheChatsPictureNameAndButtonsAndItsChatButtonOpensTheChat() {
        server.signInApp()
        // Ann is no saved contact: her chat has her profile's name only.
        chat("16505550001", now - 30_000)
        ZangiProfileServiceImpl.getInstance().updateProfileFromSync("Ann", null, null, "16505550001")
        val home = home()
        // The avatar tap adds the menu as its own window, so it is found among the window manager
        // shadow's views rather than in the activity's tree.
        row(list(home), "16505550001").avatarImageView.performClick()
        idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views
        val menu = windows.filterIsInstance<ZChatAvatarMenuScreen>().single()
        assertTrue(views(menu).any { it is TextView && it.text == "Ann" })
        val buttons = menu.chatContainer!!
        // The chat, call and video buttons are all enabled.
        assertEquals(listOf(true, true, true), listOf(buttons.chatButton, buttons.callButton, buttons.videoButton).map { it!!.isEnabled })

        buttons.chatButton!!.performClick()
        idle()
        assertEquals("16505550001", nextScreen(home).getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!.getString(ConversationManager.JID))
        // The chat button opens the chat and removes the menu window.
        assertFalse(Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views.any { it is ZChatAvatarMenuScreen })
    }

    @Test
    fun theAvatarMenusChatButtonOpensTheChatOfAFriendWithAOneTapNumberSavedWithAPlus() {
        server.signInApp()
        val friend = server.otherUser().first
        chat(friend, now - 30_000)
        // The saved number has a plus and the full number does not. The chat button must still
        // open the jid without the plus, and no second chat may appear.
        ContactNumberDao.replaceContacts(listOf(Contact().apply {
            identifire = "c2"; name = "Bo"; addContactNumberObject(ContactNumber().apply { number = "+$friend"; fullNumber = friend })
        }))
        val home = home()
        row(list(home), friend).avatarImageView.performClick()
        idle()
        Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views
            .filterIsInstance<ZChatAvatarMenuScreen>().single().chatContainer!!.chatButton!!.performClick()
        idle()
        assertEquals(friend, nextScreen(home).getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)!!.getString(ConversationManager.JID))
        assertEquals(listOf(friend), jids(list(home)))
    }

    @Test
    fun sortingPutsTheLatestPinFirstThenTheLatestMessage() {
        // A bare adapter with no screen behind it, fed directly.
        val adapter = ChatSearchAdapter(Fragment(), null)
        fun chat(jid: String, update: Long, pin: Long = 0) =
            Conversation().apply { conversationJid = jid; lastUpdateDate = update; isPinned = pin > 0; pinnedDate = pin }
        // Pinned chats sort by pin date, latest first: p3 (20) leads even though its update is 0.
        // p1 and p2 share pin 10 and go by update, p2 (3) before p1 (2). Unpinned chats follow,
        // newest first: b (5) before a (1).
        adapter.update(listOf(chat("a", 1), chat("b", 5), chat("p1", 2, pin = 10), chat("p2", 3, pin = 10), chat("p3", 0, pin = 20)), null)
        assertEquals(listOf("p3", "p2", "p1", "b", "a"), adapter.items.map { (it as Conversation).conversationJid })
    }
}
