package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ContactInfoActivity
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.sms.ZChatAvatarMenuScreen
import org.junit.Assert.assertEquals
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

/** Group info from a group chat's toolbar: members, the admin role by long press, add member, the admins screen, the avatar menu's info. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class GroupInfoTest {
    @get:Rule
    val server = TestServer()

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun groupInfoFromTheChatsToolbarChangesAdminsAddsMembersAndOpensTheirInfo() {
        val me = server.signInApp()
        val friend = server.otherUser().first
        val newbie = server.otherUser().first
        val outsider = "16505550001"
        ConversationDao.saveGroup(StorageService.createOrGetConversationForGroup("g-5")!!.getGroup().apply {
            filedName = "Team"; this.me = GroupMember(me, MemberRole.OWNER)
            allMembers = arrayListOf(this.me, GroupMember(friend, MemberRole.MEMBER), GroupMember(outsider, MemberRole.MEMBER))
        })
        val home = Launcher.launch() as MainActivity
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation("g-5")
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        chat.findViewById<View>(R.id.toolbar).performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(GroupMembersActivity::class.java.name, started.component!!.className)
        val info = Robolectric.buildActivity(GroupMembersActivity::class.java, started).setup().get()
        val list = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().single().requireView() as RecyclerView
        fun rows() = views(list).filterIsInstance<GroupInfoMemberItem>()
        fun member(number: String) = rows().first { it.name.text == number }
        idle()
        assertEquals(setOf(me, friend, outsider), rows().map { it.name.text.toString() }.toSet())

        // A long press makes the friend an admin once the server agrees.
        member(friend).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitFor("the new admin") { idle(); member(friend).role.text == "admin" }
        assertEquals(MemberRole.ADMIN, StorageService.getGroup("g-5")!!.allMembers.first { it.memberJid == friend }.memberType)

        // Add member: the server adds the app user, then the list shows it.
        views(list).filterIsInstance<GroupInfoAddMemberItem>().single().performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("+$newbie")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the new member") { idle(); list.adapter!!.itemCount == 9 }
        assertEquals(newbie, (list.adapter as GroupInfoFragmentItemsAdapter).list.last().member!!.memberJid)

        // The admins row opens the room-members screen.
        views(list).filterIsInstance<GroupInfoFragmentItem>().first { it.title.text == "Admins" }.performClick()
        assertEquals(RoomMembersFragment::class.java.name, shadowOf(info).nextStartedActivity.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS))

        // A member's avatar opens the avatar menu, whose info button opens the member's info.
        member(outsider).avatarImage.performClick()
        idle(1000)
        val menu = Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE)).views.filterIsInstance<ZChatAvatarMenuScreen>().single()
        menu.chatContainer!!.infoButton!!.performClick()
        idle(1000)
        assertEquals(ContactInfoActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
