/*
 * Robolectric tests that drive the group-info screens the way a user would, checking both the UI
 * and local storage against what a test server sends and receives. Each test signs in through the
 * `server` rule and either stores a group locally or has the server create one. It then launches
 * the app and builds every following activity from the intent the previous one recorded on its
 * shadow. Because UI work is posted to the paused main looper, each step idles it, then re-walks
 * the view tree with `views` to find rows by type and text. `waitFor` polls wherever the result
 * depends on a server reply.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.NotificationCompat
import app.ui.binding.ChooseBackgroundBinding
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.AvatarImageView
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.push.NotificationController
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ContactInfoActivity
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.settings.premium.PremiumOverInfoPage
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.ScreenChooseBackground
import com.zalrebex.project.screens.sms.ZChatAvatarMenuScreen
import com.zalrebex.project.utils.CustomClearChatDialogLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/**
 * Group info from a group chat's toolbar: members, the admin role by long press, add member, the admins screen, the avatar menu's
 * info, its rows; a group a friend makes reaches the chats tab, its chat (a member's avatar menu) and its info, whose call calls its members.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class GroupInfoTest {
    /**
     * Gives each test a fresh server: `signInApp` returns my number, `otherUser` returns a pair
     * whose `first` is that user's number, and `heard` returns the first JSON message a user
     * received that matches the predicate.
     */
    @get:Rule
    val server = TestServer()

    /**
     * Advances the paused main looper by `ms` milliseconds (100 by default), running every task
     * posted within that window, so clicks that post their work take effect.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Flattens a view tree depth-first with each parent before its children; a non-group view
     * yields only itself. It is a snapshot, so callers call it again after idling.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun groupInfoFromTheChatsToolbarChangesAdminsAddsMembersAndOpensTheirInfo() {
        val me = server.signInApp()
        // Only the number is kept, because the friend is only ever matched by name, while `newbie`
        // keeps the whole pair for `heard`.
        val friend = server.otherUser().first
        val newbie = server.otherUser()
        // A bare number with no `otherUser` behind it.
        val outsider = "16505550001"
        // Stores the group before launch, so the chat and its info read it locally: me as owner,
        // and the friend and the outsider as plain members.
        ConversationDao.saveGroup(StorageService.createOrGetConversationForGroup("g-5")!!.getGroup().apply {
            filedName = "Team"; this.me = GroupMember(me, MemberRole.OWNER)
            allMembers = arrayListOf(this.me, GroupMember(friend, MemberRole.MEMBER), GroupMember(outsider, MemberRole.MEMBER))
        })
        val home = Launcher.launch() as MainActivity
        // `startConversation` records an intent on the home activity's shadow, and
        // `nextStartedActivity` takes it off so the chat can be built from it.
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation("g-5")
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        chat.findViewById<View>(R.id.toolbar).performClick()
        val opened = shadowOf(chat).nextStartedActivity
        assertEquals(GroupMembersActivity::class.java.name, opened.component!!.className)
        val info = Robolectric.buildActivity(GroupMembersActivity::class.java, opened).setup().get()
        // The fragment's root view is the recycler itself.
        val list = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().single().requireView() as RecyclerView
        // Re-walks the list on each call, since rows are rebound; `member` throws if no row's name
        // equals the number, because names show the raw number here.
        fun rows() = views(list).filterIsInstance<GroupInfoMemberItem>()
        fun member(number: String) = rows().first { it.name.text == number }
        idle()
        // Comparing sets ignores row order.
        assertEquals(setOf(me, friend, outsider), rows().map { it.name.text.toString() }.toSet())

        // A long press makes the friend an admin once the server agrees.
        member(friend).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The role label changes only after the server's reply, so this polls; storage is then
        // checked to hold the same role.
        waitFor("the new admin") { idle(); member(friend).role.text == "admin" }
        assertEquals(MemberRole.ADMIN, StorageService.getGroup("g-5")!!.allMembers.first { it.memberJid == friend }.memberType)

        // Add member: a number that is no app user is refused as the server says, and the group stays as it was.
        fun addMember(number: String) {
            // `single()` fails if the list shows no add-member row or more than one.
            views(list).filterIsInstance<GroupInfoAddMemberItem>().single().performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(number)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // This number was never registered with the server, so the server refuses it.
        addMember("15550199")
        waitFor("the refusal") { idle(); views(ShadowDialog.getLatestDialog().window!!.decorView).any { it is TextView && it.text == "Not a user" } }
        ShadowDialog.getLatestDialog().dismiss()
        // The refusal leaves the three stored members, and the adapter keeps its 14 items: 3
        // member rows plus 11 other rows.
        assertEquals(3, StorageService.getGroup("g-5")!!.allMembers.size)
        assertEquals(14, list.adapter!!.itemCount)
        // The server adds an app user, then the list shows it.
        addMember("+${newbie.first}")
        waitFor("the new member") { idle(); list.adapter!!.itemCount == 15 }
        assertEquals(newbie.first, (list.adapter as GroupInfoFragmentItemsAdapter).list.last().member!!.memberJid)

        // The group's next message reaches the new member.
        waitFor("the engine's registration") { RegistrationService.isConnected }
        chat.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single().bottomSheet!!.apply { messageInput.setText("welcome") }.sendButton.performClick()
        // The new member must receive the text addressed to room `g-5`, which shows the send used
        // the updated member list.
        val welcome = server.heard(newbie) { it.get("type").asString == "message" }
        assertEquals("g-5", welcome.getAsJsonObject("room").get("id").asString)
        assertTrue("welcome" in welcome.get("message").asString)

        // The admins row opens the room-members screen, which shows the group as it now stands.
        views(list).filterIsInstance<GroupInfoFragmentItem>().first { it.title.text == "Admins" }.performClick()
        // The admins row starts a generic `BaseFragmentActivity`, and the fragment to host is
        // named in the `FRAGMENT_CLASS` extra.
        val started = shadowOf(info).nextStartedActivity
        assertEquals(RoomMembersFragment::class.java.name, started.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        val admins = Robolectric.buildActivity(BaseFragmentActivity::class.java, started).setup()
        val adminRows = (admins.get().supportFragmentManager.fragments.filterIsInstance<RoomMembersFragment>().single().requireView() as RoomMembersView).recyclerView
        // Polls until five rows are laid out. `adminRow` matches by prefix because a title starts
        // with the number.
        waitFor("the admins' rows") { adminRows.childCount == 5 }
        fun adminRow(number: String) = (0 until adminRows.childCount).map { adminRows.getChildAt(it) as RoomMemberRow }.first { it.title.text.startsWith(number) }
        assertTrue(adminRow(friend).toggle.isChecked)
        assertFalse(adminRow(newbie.first).toggle.isChecked)
        // Destroys the admins activity before going back to the info list.
        admins.destroy()

        // A member's avatar opens the avatar menu, whose info button opens the member's info.
        member(outsider).avatarImage.performClick()
        idle(1000)
        val menu = Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ZChatAvatarMenuScreen>().single()
        menu.chatContainer!!.infoButton!!.performClick()
        idle(1000)
        // The member's info is started through the application context, so its intent is read from
        // the application's shadow.
        assertEquals(ContactInfoActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    /** Group info of the chat jid, as the chat's toolbar opens it; its list. */
    private fun info(jid: String): Pair<GroupMembersActivity, RecyclerView> {
        val info = Robolectric.buildActivity(GroupMembersActivity::class.java, Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity::class.java)
            .putExtra(GroupInfoFragmentView.CURRENT_CONVERSATION, jid)).setup().get()
        idle()
        return info to info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().single().requireView() as RecyclerView
    }

    @Test
    fun aGroupAFriendMakesShowsInTheChatsTabWithItsSenderAndItsInfoListsTheMembers() {
        val me = server.signInApp()
        val friends = listOf(server.otherUser(), server.otherUser())
        // The first friend creates a group with me and the second friend. The assertions below
        // expect the name "Hikers", that friend's message "hello hikers" with id `k1`, that friend
        // as owner, me as admin and the other friend as a plain member.
        val group = server.hikers(friends[0], me, friends[1].first)
        val home = Launcher.launch() as MainActivity
        val chats = views(home.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is ChatSearchAdapter }
        // Measures and lays the list out at 480 by 2000 on every call; a recycler that has not
        // been laid out has no child rows to find.
        fun row() = chats.apply { measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); layout(0, 0, 480, 2000) }
            .let { views(it).filterIsInstance<ConversationListItem>().firstOrNull { row -> row.conversation?.conversationJid == group } }
        waitFor("the group's chat") { idle(); row() != null }
        assertEquals("Hikers", row()!!.findViewById<TextView>(R.id.display_name).text.toString())
        // The preview puts the sender's number and a colon before the text.
        assertEquals("${friends[0].first}: hello hikers", row()!!.findViewById<TextView>(R.id.conversation_list_item_message).text.toString())

        // Its chat shows the message under its sender's name; its info lists the three members.
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(group)
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        // `isShown` requires the sender label to be visible, not just present in the tree.
        assertTrue(views(chat.window.decorView).any { it is TextView && it.isShown && it.text == friends[0].first })
        // The sender's avatar opens the sender's avatar menu, whose info button opens the sender's info once, also after a garbage collection.
        views(views(chat.window.decorView).filterIsInstance<ConversationItemView>().single { it.message?.msgId == "k1" }).filterIsInstance<AvatarImageView>().single().performClick()
        idle(1000)
        // Forces a collection between opening the menu and tapping info, so the info button must
        // still work after anything only weakly held has been collected.
        System.gc()
        Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ZChatAvatarMenuScreen>().single().chatContainer!!.infoButton!!.performClick()
        idle(1000)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every started intent until none is left, so exactly one contact-info start passes
        // and a duplicate start fails.
        assertEquals(listOf(ContactInfoActivity::class.java.name), generateSequence { app.nextStartedActivity }.mapNotNull { it.component?.className }.toList())
        val (_, list) = info(group)
        val members = views(list).filterIsInstance<GroupInfoMemberItem>().associate { it.name.text.toString() to it.role.text.toString() }
        // A plain member's role label is empty.
        assertEquals(mapOf(friends[0].first to "owner", me to "admin", friends[1].first to ""), members)
        // Each row spans the list, its title on the left and its value on the right; the Admins row counts the owner and the admin.
        val admins = views(list).filterIsInstance<GroupInfoFragmentItem>().first { it.title.text == "Admins" }
        // The value "2" counts the owner and the one admin.
        assertEquals("2", admins.property.text)
        // Compares widths after layout, so each row must fill the list's full width.
        for (row in views(list).filter { it is GroupInfoFragmentItem || it is GroupInfoMemberItem }) assertEquals(list.width, row.width)
    }

    @Test
    fun aCallFromTheInfoOfAGroupThatCameByMessageCallsItsMembers() {
        val me = server.signInApp()
        val friends = listOf(server.otherUser(), server.otherUser())
        val group = server.hikers(friends[0], me, friends[1].first)
        // Grants microphone permission first, so the call button does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Launcher.launch()
        // The call needs both the stored group and signalling registration before the button is
        // tapped.
        waitFor("the group and the registration") { StorageService.getGroup(group) != null && SignalingService.isRegistered }
        views(info(group).second).filterIsInstance<GroupInfoCallButtonsLayout>().single().callButton!!.performClick()
        // Each friend must get an invite whose `roomId` is the group's jid.
        for (friend in friends) assertEquals(group, server.heard(friend) { it.get("type").asString == "call_invite" }.get("roomId").asString)
        // The call screen's hang-up ends it.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Peeks without consuming, so the intent is still there to build the call screen from.
        waitFor("the call screen") { app.peekNextStartedActivity()?.component?.className == CallingFragmentActivity::class.java.name }
        val screen = Robolectric.buildActivity(CallingFragmentActivity::class.java, app.nextStartedActivity).setup()
        screen.get().findViewById<View>(R.id.call_hang_up).performClick()
        // The hang-up has to end the active AV session, and the screen is destroyed after that.
        waitFor("the end of the call") { !AVSession.hasActiveSession() }
        screen.destroy()
    }

    @Test
    fun theRowsOpenSharedMediaAndThePremiumPageSetThePreviewAndTheWallpaperAndClearTheChat() {
        val me = server.signInApp()
        // A group whose only member is me, as owner.
        ConversationDao.saveGroup(StorageService.createOrGetConversationForGroup("g-6")!!.getGroup().apply {
            filedName = "Team"; this.me = GroupMember(me, MemberRole.OWNER); allMembers = arrayListOf(this.me)
        })
        // A group message from 15550001 with id `t1`, whose group payload lists two members; `t1`
        // is looked up again for the notification.
        ZangiMessagingService.getInstance().onMessageReceived("15550001", """{"msgId":"t1","msg":"secret","type":0,"time":1}""",
            """{"id":"g-6","name":"Team","members":{"$me":"OWNER","15550001":"MEMBER"}}""")
        val (info, list) = info("g-6")
        fun row(title: String) = views(list).filterIsInstance<GroupInfoFragmentItem>().first { it.title.text == title }

        row("Shared media").performClick()
        val media = shadowOf(info).nextStartedActivity
        assertEquals(SharedMediaActivity::class.java.name, media.component!!.className)
        // Shared media receives the chat jid as a one-element string array.
        assertEquals(listOf("g-6"), media.getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA)!!.toList())

        // Stealth mode and screenshots are premium: an unpaid user gets the premium page, and stealth stays off.
        for (title in listOf("Stealth mode", "Screenshots")) {
            row(title).performClick()
            assertEquals(PremiumOverInfoPage::class.java.name, shadowOf(info).nextStartedActivity.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))
        }
        assertEquals("Off", row("Stealth mode").property.text)
        // Tapping without premium changes neither the label nor the stored stealth state.
        assertFalse(StealthManager.isStealthModeOn("g-6"))

        // The preview off: the chat's notifications show no text.
        assertEquals("On", row("Show message preview").property.text)
        row("Show message preview").performClick()
        idle()
        assertEquals("Off", row("Show message preview").property.text)
        NotificationController.showMessageNotification(listOf(ZNotification(StorageService.getMessageById("t1")!!)))
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The chat's notification is posted under the jid's hash code, and its messaging style
        // must hold the generic text in place of "secret".
        val shown = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shadowOf(notifications).getNotification("g-6".hashCode()))!!
        assertEquals(listOf("sent you a message"), shown.messages.map { it.text.toString() })

        row("Chat wallpaper").performClick()
        val wallpaper = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        // Binds the wallpaper fragment's view to reach its none button, which stores the
        // no-background value for the chat.
        ChooseBackgroundBinding.bind(wallpaper.supportFragmentManager.fragments.single().requireView()).noneButton.performClick()
        assertEquals(ScreenChooseBackground.NO_BACKGROUND, StorageService.getConversationItemByChat("g-6")!!.backgroundPath)

        row("Clear chat").performClick()
        // Confirms through the clear dialog's OK button; afterwards the conversation item holds no
        // messages and the message store is empty for `g-6`.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<CustomClearChatDialogLayout>().single().okButton!!.performClick()
        assertEquals(null, StorageService.getConversationItemByChat("g-6")!!.zangiMessages)
        assertTrue(MessageDao.getAllMessages("g-6").isEmpty())
    }
}
