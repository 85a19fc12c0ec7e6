/*
 * Signs the app in to a test server and drives the contact info screen, opened either from the
 * recents list or from a chat's toolbar. It checks presence, calls, chats, blocking, reporting,
 * hiding, ID number entry and deletion, both through the UI and through what the server records.
 * Each test gets a fresh sign-in (signIn) and a second user, friend, whose first element serves as
 * both phone number and chat jid. Each screen the app starts is built from the intent it recorded.
 * The server's block list is read directly, so block assertions rest on the server's state rather
 * than the app's. waitFor guards every step whose result arrives asynchronously.
 */
package com.zalrebex.project.screens.contacts

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.zalrebex.project.adapter.RecentAdapter
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.PhoneBook
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ContactInfoActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.settings.premium.PremiumOverInfoPage
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.CustomReportDialogLayout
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.concurrent.thread
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.screens.sms.ZChatAvatarMenuScreen
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A contact's info as the user opens it from the recents tab or a chat's toolbar, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ContactInfoTest {
    @get:Rule
    val server = TestServer()
    /**
     * Set by signIn to the signed-in user's name; blocked() sends it as username with the access
     * token.
     */
    private lateinit var me: String
    private lateinit var friend: Pair<String, String>

    @Before
    fun signIn() {
        me = server.signInApp()
        friend = server.otherUser()
    }

    /**
     * Flattens the view tree depth first, parent before children, so any view under root can be
     * searched however deeply it is nested; a view that is not a ViewGroup yields only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns the first TextView in the window whose text equals text exactly; when none matches,
     * first throws NoSuchElementException and the test fails at the lookup.
     */
    private fun text(activity: Activity, text: String) = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }

    /**
     * Stores a contact with one number and an identifire of c plus the number (e.g. c15550009), so
     * tests can later look it up with getContactByIdentifire; appUser sets the number's flag to 1
     * or 0.
     */
    private fun saveContact(name: String, number: String, appUser: Boolean) = Contact().apply {
        identifire = "c$number"; this.name = name
        addContactNumberObject(ContactNumber().apply { this.number = number; fullNumber = number; setZangi(if (appUser) 1 else 0) })
        ContactNumberDao.replaceContacts(listOf(this))
    }

    /**
     * Waits until from has recorded a start of ContactInfoActivity; peek leaves the intent in
     * place while polling. It then consumes that intent with nextStartedActivity, builds the
     * activity from it, and returns its one ContactInfoFragmentView; single fails if there is none
     * or more than one.
     */
    private fun open(from: Activity): ContactInfoFragmentView {
        waitFor("the contact's info") { shadowOf(from).peekNextStartedActivity()?.component?.className == ContactInfoActivity::class.java.name }
        val activity = Robolectric.buildActivity(ContactInfoActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        return activity.supportFragmentManager.fragments.filterIsInstance<ContactInfoFragmentView>().single()
    }

    /** The chat with jid (the friend's), opened from the home screen, and the contact info its toolbar opens. */
    private fun infoFromTheChat(jid: String = friend.first, home: MainActivity = Launcher.launch() as MainActivity): ContactInfoFragmentView {
        // The home screen's first BaseScreen starts the chat, and the chat activity is built from
        // the intent it recorded. Main-looper work posted in the next 100 ms runs before the
        // toolbar is tapped.
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(jid)
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        chat.findViewById<View>(com.zalrebex.project.R.id.toolbar).performClick()
        return open(chat)
    }

    /**
     * Asks the server for the user's block list and returns the body's entries as strings, so
     * assertions check what the server holds.
     */
    private fun blocked(): List<String> = server.post("blockcontacts", mapOf("username" to me, "token" to AppUserManager.accessToken!!))
        .getAsJsonArray("body").map { it.asString }

    /**
     * Clicks the button which (e.g. DialogInterface.BUTTON_POSITIVE) of the latest dialog; the
     * cast fails if that dialog is not an AlertDialog.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    @Test
    fun contactInfoFromTheRecentsShowsPresenceCallsChatsBlocksAndDeletes() {
        // The friend gets a saved contact, one seen incoming message, its conversation and an
        // incoming recent, so the recents list shows exactly one row once it fills.
        saveContact("Friend", friend.first, true)
        val hello = ZangiMessage().apply { msgId = "h1"; chat = friend.first; from = friend.first; msg = "hello"; time = 1000; isIncoming = true; isSeen = true }
        StorageService.updateMessage(hello)
        StorageService.updateConversation(Conversation().apply { conversationJid = friend.first; displayNumber = friend.first; zangiMessages = hello; lastUpdateDate = 1000 })
        StorageService.addRecent(ZangiRecent().apply { callId = "r1"; displayNumber = friend.first; startTime = 1000; status = RecentStatus.INCOMING })
        @Suppress("UNCHECKED_CAST")
        val home = (Launcher.start().get() as MainActivity)
        waitFor("the registration") { SignalingService.isRegistered }
        // The recents list is the RecyclerView whose adapter is a RecentAdapter; its row is
        // awaited because the list fills after launch.
        val list = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is RecentAdapter }
        waitFor("the recents row") { list.childCount == 1 }
        list.getChildAt(0).performClick()
        val info = open(home)
        val activity = info.requireActivity()
        text(activity, "Friend")

        // The friend's messaging connection makes them online; once it ends they go offline.
        val connection = thread { server.poll(friend) }
        // poll keeps the friend's connection open on its own thread; join waits for that poll to
        // return, after which the status must read offline.
        waitFor("online") { info.contactStatus!!.text == "online" }
        connection.join()
        waitFor("offline") { info.contactStatus!!.text == "offline" }

        // Audio recording is granted before the Call tap; the test then expects a call_invite to
        // reach the friend.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        text(activity, "Call").performClick()
        val invite = server.heard(friend) { true }
        assertEquals("call_invite", invite.get("type").asString)
        // The friend declines through the server's call signal endpoint with the invite's callId,
        // after which the app must hold no active AVSession.
        server.post("callsignal", server.signedIn(friend) + mapOf("signal" to "decline", "callId" to invite.get("callId").asString, "to" to me))
        waitFor("the end of the call") { !AVSession.hasActiveSession() }

        text(activity, "Chat").performClick()
        // The chat is identified by the started intent's fragment arguments, which carry the
        // friend's number under ConversationManager.JID.
        waitFor("the chat") { shadowOf(activity).peekNextStartedActivity()?.getBundleExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS)?.getString(ConversationManager.JID) == friend.first }

        // Blocking and unblocking each flip the row's label and the server's list: the friend's
        // number after the block, nothing after the unblock.
        text(activity, "Block contact").performClick()
        waitFor("the unblock row") { info.blockContactLayout!!.text == "Unblock contact" }
        assertEquals(listOf(friend.first), blocked())
        info.blockContactLayout!!.performClick()
        waitFor("the block row") { info.blockContactLayout!!.text == "Block contact" }
        assertEquals(emptyList<String>(), blocked())

        // Delete asks for confirmation; after the positive button the screen finishes and the
        // contact stored as c plus the number is gone.
        text(activity, "Delete contact").performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the activity to close") { activity.isFinishing }
        assertEquals(null, StorageService.getContactByIdentifire("c" + friend.first))

        // The friend's chat is named by the number again, in the chats list and its avatar menu.
        val chats = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is ChatSearchAdapter }
        // The chats list is measured and laid out at 480 by 2000 px so that it creates and binds
        // its rows; without a layout pass the RecyclerView has no children to search.
        chats.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        chats.layout(0, 0, 480, 2000)
        val row = views(chats).filterIsInstance<ConversationListItem>().single()
        waitFor("the number on the chat's row") { views(row).any { it is TextView && it.text.toString() == friend.first } }
        // Running 1100 ms of looper time before and after the avatar tap lets delayed main-thread
        // work of up to that length run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        row.avatarImageView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The avatar menu is found among the views held by Robolectric's window manager shadow,
        // not in the activity's view tree.
        val menu = Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ZChatAvatarMenuScreen>().single()
        assertTrue(views(menu).any { it is TextView && it.text == friend.first })
    }

    @Test
    fun aStrangersProfileNameTitlesTheChatAndTheContactInfo() {
        // With no saved contact, a profile synced for the friend's number supplies the first and
        // last name; both the chat's action bar title and the info's name show them joined by a
        // space.
        ZangiProfileServiceImpl.getInstance().updateProfileFromSync("Ani", "Hovhannisyan", null, friend.first)
        val info = infoFromTheChat()
        assertEquals("Ani Hovhannisyan", (ConversationManager.conversationScreenRef!!.get()!!.activity as AppCompatActivity).supportActionBar!!.title)
        assertEquals("Ani Hovhannisyan", info.nameView!!.text.toString())
    }

    @Test
    fun aFriendFromThePhonesContactsHasNoIdNumberEntryAndAPersonWhoIsNoUserHasIt() {
        // Two phone contacts are installed: the friend's number with a leading plus, and 15550100.
        // The wait holds until the friend's stored number is marked as an app user.
        PhoneBook.install(listOf("1", "Friend", "+" + friend.first), listOf("2", "Carl", "+15550100"))
        val home = Launcher.launch() as MainActivity
        waitFor("the friend known as an app user") { StorageService.getContactNumber(friend.first)?.isZangi == true }
        val info = infoFromTheChat(friend.first, home)
        assertEquals("Friend", info.nameView!!.text.toString())
        // The friend, known as an app user, gets no ID number entry; 15550100, never flagged,
        // shows it.
        assertEquals(View.GONE, info.enterIdNumberView!!.visibility)
        assertEquals(View.VISIBLE, infoFromTheChat("15550100", home).enterIdNumberView!!.visibility)
    }

    @Test
    fun aReportIsKeptByTheServerAndBlocksWhenAsked() {
        saveContact("Friend", friend.first, true)
        val info = infoFromTheChat()
        text(info.requireActivity(), "Report contact").performClick()
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<CustomReportDialogLayout>().single()
        assertEquals("Report Friend?", dialog.title)
        dialog.okButton!!.performClick()
        waitFor("the report") { server.server.reports.isNotEmpty() }
        assertEquals(mapOf("from" to me, "number" to friend.first, "type" to "1"), server.server.reports.single())
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Friend has been reported and blocked" }
        waitFor("the unblock row") { info.blockContactLayout!!.text == "Unblock contact" }
        assertEquals(listOf(friend.first), blocked())
    }

    @Test
    fun aNumberOfNoSavedContactOffersNoDeleteAndItsStealthModeRowOpensThePremiumPageForAnUnpaidUser() {
        // With no saved contact, the delete row exists but is not shown. The stealth row, tapped
        // by an unpaid user, starts PremiumOverInfoPage through FRAGMENT_CLASS and stays off.
        val info = infoFromTheChat()
        assertFalse(text(info.requireActivity(), "Delete contact").isShown)
        text(info.requireActivity(), "Stealth mode: off").performClick()
        assertEquals(PremiumOverInfoPage::class.java.name, shadowOf(info.requireActivity()).nextStartedActivity.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        assertEquals("Stealth mode: off", info.stealthLayout!!.text.toString())
    }

    @Test
    fun theChatHidesBehindThePassCodeAndTheIdNumberIsSavedThroughItsKeypadDialog() {
        // Ann's number is saved with the app-user flag 0, which is why her ID number entry shows
        // below.
        val contact = saveContact("Ann", "15550009", false)
        val home = Launcher.launch() as MainActivity
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation("15550009")
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        chat.findViewById<View>(com.zalrebex.project.R.id.toolbar).performClick()
        val info = open(chat)
        val activity = info.requireActivity()

        // Hiding needs the hidden chats' pass code: first set, then typed.
        text(activity, "Hide chat").performClick()
        // The first Hide tap, before any pass code exists, only raises a notice (dialog or toast).
        // The code 2468 is then enabled and set in the repository directly, so the second tap asks
        // for it.
        waitFor("the pass code's notice") { ShadowDialog.getLatestDialog()?.isShowing == true || ShadowToast.shownToastCount() > 0 }
        PassCodeController.conversationConfRepository.setEnable(true)
        runBlocking { PassCodeController.conversationConfRepository.setCode("2468") }
        text(activity, "Hide chat").performClick()
        waitFor("the pass code dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE) != null }
        // Typing the same code into the dialog's only EditText and confirming hides the chat: the
        // row turns to Unhide and the repository reports 15550009 as not visible.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<android.widget.EditText>().single().setText("2468")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the unhide row") { info.makeChatVisibleLayout!!.text == "Unhide chat" }
        waitFor("the hidden chat") { !PassCodeController.conversationConfRepository.getVisibility("15550009") }

        // The ID number: an unknown number and no connection are told; the friend's number is saved.
        assertEquals(View.VISIBLE, info.enterIdNumberView!!.visibility)
        // Opens the keypad dialog from the entry's save text, types number into it and taps save;
        // it works on whichever dialog is the latest one.
        fun save(number: String) {
            info.enterIdNumberView!!.saveTextView.performClick()
            val keypad = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ZangiNumberDialogUI>().single()
            keypad.fillOutEditText.setText(number)
            keypad.saveButton.performClick()
        }
        // 1999 is refused with the Invalid number toast.
        save("1999")
        waitFor("the invalid number's toast") { ShadowToast.getTextOfLatestToast() == "Invalid number" }
        // With the base URL set to TestServer.nowhere, saving the friend's valid number gives the
        // not connected toast and the entry stays visible.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        save(friend.first)
        waitFor("the no connection toast") { ShadowToast.getTextOfLatestToast() == activity.getString(com.zalrebex.project.R.string.not_connected) }
        assertEquals(View.VISIBLE, info.enterIdNumberView!!.visibility)
        // With the base URL restored to server.base plus /appServices, the same save succeeds: the
        // entry hides, the contact gains the friend's number flagged as an app user, and the chat
        // activity finishes.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, server.base + "/appServices", true)
        save(friend.first)
        waitFor("the saved number") { info.enterIdNumberView!!.visibility == View.GONE }
        assertTrue(StorageService.getContactByIdentifire(contact.identifire)!!.contactNumbers.any { it.fullNumber == friend.first && it.isZangi })
        assertTrue(chat.isFinishing)
    }

    @Test
    fun theBlockStateFollowsTheServersAnswersOnly() {
        // Uses the block service directly: the number blocked with a leading plus is then found
        // blocked without it, and the server lists it.
        val service = BlockContactServiceImpl.getInstance()
        assertTrue(service.blockContactNumber("+" + friend.first, "1"))
        assertTrue(service.isBlocked(friend.first, "1"))
        assertEquals(listOf(friend.first), blocked())
        // What the blocked number sends is dropped.
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "m1", "message" to "{}"))
        // A signal poll with wait 0 returns at once; its empty body array shows the server dropped
        // the blocked friend's message.
        assertEquals("[]", JsonParser.parseString(server.http("/signal", mapOf("username" to me, "token" to AppUserManager.accessToken!!, "wait" to "0"))).asJsonObject.get("body").toString())
        // Without the server nothing changes.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        // Unreachable server: unblocking returns false and the number stays blocked.
        assertFalse(service.unblockContactNumber(friend.first, "1"))
        assertTrue(service.isBlocked(friend.first, "1"))
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, server.base + "/appServices", true)
        // With the server reachable again, the same unblock succeeds.
        assertTrue(service.unblockContactNumber(friend.first, "1"))
        assertFalse(service.isBlocked(friend.first, "1"))
    }
}
