/*
 * Shows a group chat's info screen and carries out what its buttons and rows ask for. onCreateView
 * finds the conversation, makes it RoomManager's current one, registers as a RoomModel and builds
 * the rows in loadItems. loadItems stores every row in GroupInfoDataSourceManager and gives the
 * visible ones, with their values, to the adapter. Taps come in through the two delegate
 * interfaces, and changes to the group go to RoomManager. RoomManager's callbacks for this jid
 * rebuild the rows on the main thread. onResume rebuilds them as well, and onDestroy unregisters.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.conversationAdapterItems.ConversationCallManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.managers.ConversationNotificationManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ClearChatManager
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ScreenChooseBackground
import com.zalrebex.project.utils.CustomClearChatDialogLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import res.StringRes
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * A group chat's info (GroupMembersActivity), for RoomManager's group or the jid in the intent:
 * call, video, chat and add-member buttons, the shared media, notifications, stealth mode,
 * screenshots, notification preview, wallpaper, hide chat, admins and clear chat rows, and the
 * members (the avatar opens the avatar menu, a tap the member's info, a long press the admin role).
 */
class GroupInfoFragmentView : BaseScreen(), GroupInfoCallButtonsDelegate, GroupInfoFragmentItemsAdapterDelegate, RoomModel {
    /**
     * Set in onCreateView. reload, the notification key and the shared media screen all use it.
     */
    var conversationJid: String? = null
    var conversation: Conversation? = null
    var groupInfoItemsAdapter: GroupInfoFragmentItemsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The intent's jid comes first. Without it, RoomManager's current conversation supplies
        // the jid.
        conversationJid = activity?.intent?.getStringExtra(CURRENT_CONVERSATION) ?: RoomManager.conversation?.conversationJid
        // The stored conversation comes first, with RoomManager's object as the fallback when
        // storage has none for the jid.
        conversation = StorageService.getConversationItemByChat(conversationJid) ?: RoomManager.conversation
        // Loads the group on its own when the conversation lacks it, since isAdmin and the member
        // rows read it.
        if (conversation?.group == null) conversation?.group = StorageService.getGroup(conversationJid)
        // The admins screen reads RoomManager's copy: it is this one, which the requests change.
        RoomManager.setConversation(conversation)
        // Registers for RoomManager's callbacks, and onDestroy's removeModel undoes this.
        RoomManager.addModel(this)
        activity?.title = conversation?.group?.filedName
        // Starts empty, and loadItems fills it before the view is returned.
        val adapter = GroupInfoFragmentItemsAdapter(inflater.context, emptyList())
        // Weak references, so the adapter does not keep the fragment from being collected.
        adapter.callButtonsDelegate = WeakReference(this)
        adapter.itemsDelegate = WeakReference(this)
        groupInfoItemsAdapter = adapter
        loadItems()
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }

    /** Whether the user may change the group: its owner, an admin, or anyone while all are admins. */
    private fun isAdmin(): Boolean {
        // No group yet means no rights.
        val group = conversation?.group ?: return false
        // Example: when adminState is ALL_ADMIN, a plain MEMBER still gets true.
        return group.me?.memberType == MemberRole.OWNER || group.me?.memberType == MemberRole.ADMIN || group.configuration.adminState == AdminState.ALL_ADMIN
    }

    private fun loadItems() {
        // Without a context (not yet attached, or already detached) nothing is rebuilt.
        val context = context ?: return
        val group = conversation?.group
        val buttons = listOf(
            GroupInfoCallButtonsModel(GroupInfoCallButtonsModelType.CALL_BUTTON_TYPE, StringRes.contact_info_call),
            GroupInfoCallButtonsModel(GroupInfoCallButtonsModelType.VIDEO_BUTTON_TYPE, StringRes.contact_info_video),
            GroupInfoCallButtonsModel(GroupInfoCallButtonsModelType.CHAT_BUTTON_TYPE, StringRes.contact_info_chat),
            GroupInfoCallButtonsModel(GroupInfoCallButtonsModelType.ADD_MEMBER_BUTTON_TYPE, StringRes.group_info_add_member),
        )
        // visibilityStatus 1 means the chat is hidden, so the row offers to unhide it.
        val hidden = conversation?.visibilityStatus == 1
        // Local helper for a settings row whose title is a string resource.
        fun setting(type: GroupInfoFragmentItemsInfoType, title: Int) = GroupInfoFragmentItemsModel(type, GroupInfoFragmentItemsModelType.SETTING_TYPE, context.getString(title))
        // The order here is the screen order: buttons, settings rows and the add-member row,
        // followed by the members appended below.
        val rows = mutableListOf(
            GroupInfoFragmentItemsModel(GroupInfoFragmentItemsInfoType.CALL_BUTTONS_TYPE, GroupInfoFragmentItemsModelType.CALL_BUTTONS_TYPE, callButtonsList = buttons),
            setting(GroupInfoFragmentItemsInfoType.SHARED_MEDIA, StringRes.conversation_shared_media),
            GroupInfoFragmentItemsModel(GroupInfoFragmentItemsInfoType.NOTIFICATIONS, GroupInfoFragmentItemsModelType.SETTING_TYPE, context.getString(StringRes.mute_button)),
            setting(GroupInfoFragmentItemsInfoType.STEALTH_MODE, StringRes.stealth_mode),
            setting(GroupInfoFragmentItemsInfoType.SCREEN_SHOT, StringRes.group_info_screen_shot),
            setting(GroupInfoFragmentItemsInfoType.NOTIFICATION_PREVIEW, StringRes.show_previews_text),
            setting(GroupInfoFragmentItemsInfoType.CHAT_BACKGROUND, StringRes.conversation_wallpaper),
            GroupInfoFragmentItemsModel(GroupInfoFragmentItemsInfoType.CHAT_VISIBILITY, GroupInfoFragmentItemsModelType.SETTING_TYPE,
                context.getString(if (hidden) StringRes.un_hide_conversation else StringRes.hide_conversation)),
            GroupInfoFragmentItemsModel(GroupInfoFragmentItemsInfoType.GROUP_SETTINGS, GroupInfoFragmentItemsModelType.SETTING_TYPE, context.getString(StringRes.group_info_admins)),
            setting(GroupInfoFragmentItemsInfoType.CLEAR_CHAT, StringRes.conversation_clear_chat),
            GroupInfoFragmentItemsModel(GroupInfoFragmentItemsInfoType.ADD_MEMBER_TYPE, GroupInfoFragmentItemsModelType.ADD_MEMBER_TYPE, context.getString(StringRes.group_info_add_member)),
        )
        // A member's name falls back from the member's own contact, to the stored contact for the
        // jid, to the raw jid.
        group?.allMembers?.forEach { member ->
            val name = member.contactNumber?.displayName ?: StorageService.getContactNumber(member.memberJid)?.firstContact?.getDisplayName() ?: member.memberJid
            rows.add(GroupInfoFragmentItemsModel(GroupInfoFragmentItemsInfoType.MEMBER_TYPE, GroupInfoFragmentItemsModelType.MEMBER_TYPE, name.orEmpty(), member = member))
        }
        // Every row is stored, hidden ones included, before the filtered copy goes to the adapter.
        GroupInfoDataSourceManager.list = rows
        // Null only before onCreateView assigns it. In that case the rows are stored but nothing
        // is shown.
        val adapter = groupInfoItemsAdapter ?: return
        adapter.list = GroupInfoDataSourceManager.getAndFilterList()
        // Example: an owner and two admins among five members give "3".
        adapter.setPropertyTextOrDigit(GroupInfoFragmentItemsInfoType.GROUP_SETTINGS,
            group?.allMembers?.count { it.memberType == MemberRole.OWNER || it.memberType == MemberRole.ADMIN }?.toString().orEmpty())
        adapter.setPropertyTextOrDigit(GroupInfoFragmentItemsInfoType.STEALTH_MODE,
            context.getString(if (StealthManager.isStealthModeOn(conversationJid)) StringRes.group_info_on else StringRes.group_info_off))
        adapter.setPropertyTextOrDigit(GroupInfoFragmentItemsInfoType.NOTIFICATION_PREVIEW, context.getString(if (showsPreview()) StringRes.group_info_on else StringRes.group_info_off))
        val admin = isAdmin()
        // Non-admins lose the add-member row and get a disabled add-member button.
        adapter.hidden(GroupInfoFragmentItemsInfoType.ADD_MEMBER_TYPE, !admin)
        adapter.setAddMemberButtonEnabled(admin)
    }

    fun openChat(conversation: Conversation) {
        ConversationManager.openConversation(conversation, activity, null, null, false, false)
    }

    override fun callButtonClick() {
        // false asks for a voice call and true for a video call, each time through a new
        // ConversationCallManager.
        ConversationCallManager(activity, conversation).callMenuClick(false)
    }

    override fun videoButtonClick() {
        ConversationCallManager(activity, conversation).callMenuClick(true)
    }

    /** A hidden chat opens only with the hidden chats' pass code. */
    override fun chatButtonClick() {
        val conversation = conversation ?: return
        val ref = Ref.ObjectRef<Conversation>().apply { element = conversation }
        // With visibilityStatus 0 the chat opens at once. Any other value goes through the
        // pass-code check.
        if (conversation.visibilityStatus == 0) return ChatButtonClickOpenChatAction(this, ref)()
        GlobalScope.launch(Dispatchers.Main) {
            // When chatButtonClickIsEnable is false, the chat opens without asking.
            if (!chatButtonClickIsEnable()) return@launch ChatButtonClickOpenChatAction(this@GroupInfoFragmentView, ref)()
            askPassCode(chatButtonClickPassCode()) { ChatButtonClickOpenChatAction(this@GroupInfoFragmentView, ref)() }
        }
    }

    /**
     * done runs only when the typed digits equal code exactly, so a null code never matches. A
     * wrong code shows the wrong-code message.
     */
    private fun askPassCode(code: String?, done: () -> Unit) {
        val input = EditText(requireContext()).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        AlertDialog.Builder(requireContext()).setTitle(StringRes.contact_info_enter_pass_code).setView(input)
            .setPositiveButton(StringRes.ok) { _, _ ->
                if (input.text.toString() == code) done() else showInfoMessage(StringRes.contact_info_wrong_pass_code)
            }.setNegativeButton(StringRes.cancel, null).show()
        ChatButtonClickKeypadAction(this)(input)
    }

    override fun addMemberButtonClick() {
        // The add-member button and the add-member row start the same action.
        CreateAddMemberAction(this)()
    }

    override fun addMemberItemClick() {
        CreateAddMemberAction(this)()
    }

    /** Asks the new member's number; the server adds the member, then the list shows it. */
    fun _addGroupMemberClick() {
        val conversation = conversation ?: return
        val input = EditText(requireContext()).apply { inputType = InputType.TYPE_CLASS_PHONE }
        AlertDialog.Builder(requireContext()).setTitle(StringRes.group_info_add_member).setView(input)
            .setPositiveButton(StringRes.ok) { _, _ ->
                val number = input.text.toString().trim()
                // Blank input does nothing. The list changes only when RoomManager reports back
                // through requestResponce or onMembersChanged.
                if (number.isNotEmpty()) RoomManager.addMember(conversation, number)
            }.setNegativeButton(StringRes.cancel, null).show()
        showKeyPad(input, true)
    }

    override fun notificationItemClick() {
        // The mute dialog gets a one-item list holding this chat.
        conversation?.let { showMuteDialogList(listOf(it)) }
    }

    /** Hiding or showing the chat asks for the hidden chats' pass code, which must be set first. */
    override fun chatVisibilityClick() {
        GlobalScope.launch(Dispatchers.Main) {
            // When no pass code is set, the user is told to set one and nothing changes.
            if (!conversationVisibilityClickIsEnable()) return@launch showInfoMessage(StringRes.contact_info_set_pass_code)
            askPassCode(conversationVisibilityClickPassCode()) {
                ConversationVisibilityClickAction(conversation, this@GroupInfoFragmentView)()
                // The local flag flips only after the right code and the action: 0 becomes 1, and
                // any other value becomes 0.
                conversation?.visibilityStatus = if (conversation?.visibilityStatus == 0) 1 else 0
            }
        }
    }

    /** The admins: the room-members screen of RoomManager's group. */
    override fun groupSettingsItemClick() {
        startActivity(Intent(requireContext(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, RoomMembersFragment::class.java.name))
    }

    override fun memberItemClick(member: GroupMember?) {
        val jid = member?.memberJid ?: return
        // Tapping one's own row does nothing.
        if (jid == AppUserManager.userNumber) return
        // The contact info screen is started only after both shared helper fields are set. A jid
        // with no stored chat gets a new Conversation that carries only that jid.
        ContactsManagerHelper.zangiCurrentContact = StorageService.getContactNumber(jid)?.firstContact
        ContactsManagerHelper.currentConversation = StorageService.getConversationItemByChat(jid) ?: Conversation().apply { conversationJid = jid }
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    /** An owner or admin makes another member an admin, or a plain member again. */
    override fun memberItemLongClick(member: GroupMember?) {
        val conversation = conversation ?: return
        val jid = member?.memberJid ?: return
        // Only someone with admin rights may change roles, never for their own row and never for
        // the owner.
        if (!isAdmin() || jid == AppUserManager.userNumber || member.memberType == MemberRole.OWNER) return
        val admin = member.memberType == MemberRole.ADMIN
        AlertDialog.Builder(requireContext())
            .setItems(arrayOf(getString(if (admin) StringRes.group_info_dismiss_admin else StringRes.group_info_make_admin))) { _, _ ->
                RoomManager.changeMemberRole(conversation, if (admin) MemberRole.MEMBER else MemberRole.ADMIN, jid)
            }.show()
    }

    override fun sharedMediaItemClick() {
        // The media screen takes an array of jids, here just this chat's.
        startActivity(Intent(activity, SharedMediaActivity::class.java).putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, arrayOf(conversationJid)))
    }

    /** The chat with its stealth-mode dialog, premium only. */
    override fun stealthItemClick() {
        ConversationManager.openStealthMode(conversation, activity)
    }

    /** Premium only; nothing in the app says more of what it does. */
    override fun screenShotItemClick() {
        // For a premium user this row does nothing.
        if (!PremiumManager.isPremium()) ConversationManager.openPremiumInfoPage(StringRes.premium_description_text)
    }

    /** Whether the chat's notifications show the message's text (the chat's own setting, on until it is set). */
    private fun showsPreview() = ConversationNotificationManager.getNotificationStatus("NOTIFICATION$conversationJid") != false

    override fun notificationPreviewItemClick() {
        // Stores the flipped value as the text "true" or "false", then rebuilds so the row's
        // on/off text follows it.
        StorageService.setSettings("NOTIFICATION$conversationJid", (!showsPreview()).toString())
        loadItems()
    }

    override fun chatBackgroundItemClick() {
        screenService.showFragment(ScreenChooseBackground::class.java, Bundle().apply { putString(ConversationManager.JID, conversationJid) })
    }

    /** The chat's clear dialog: its messages are deleted here, and for all members when its box is checked. */
    override fun clearChatItemClick() {
        val conversation = conversation ?: return
        val layout = CustomClearChatDialogLayout(requireContext())
        layout.textView1?.setText(StringRes.are_you_sure_you_want_to_permanently_clear_history_for_in_the_group_text)
        layout.checkBox?.setText(StringRes.permanently_delete_also_for_all_members_text)
        val dialog = AlertDialog.Builder(requireContext()).setView(layout).create()
        // A transparent window background leaves only the custom layout visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        layout.cancelButton?.setOnClickListener { dialog.dismiss() }
        layout.okButton?.setOnClickListener {
            dialog.dismiss()
            // Deletes the local messages, clears the last message, recounts badges and tells
            // listeners the chat changed. Only with the box checked is the clear-chat message sent
            // to the other members.
            StorageService.deleteMessagesAsync(MessageDao.getAllMessages(conversationJid))
            StorageService.setConversationLastMessage(conversation, null, null)
            BadgeManager.calculateMessageBadges()
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, Intent().putExtra(ConversationManager.JID, conversationJid))
            if (layout.isChecked) MessagingService.sendClearChatMessage(conversationJid)
            ClearChatManager.showToastMessageForClearChat(context, conversation, layout.isChecked)
        }
    }

    private fun reload(jid: String?) {
        // Calls for other chats are ignored. loadItems runs on the main thread and only while the
        // fragment is attached, since it needs a context and the adapter.
        if (jid == conversationJid) mainThread { if (isAdded) loadItems() }
    }

    override fun infoChanged(conversation: Conversation) = reload(conversation.conversationJid)
    override fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?) = reload(conversation.conversationJid)
    override fun requestFaild(command: GroupCommand, jid: String, number: String?, refusal: String?) {
        // A refusal from the server is shown as it came. Without one, the not-connected message
        // shows.
        if (jid == conversationJid) mainThread { if (refusal != null) showCustomAlertText(refusal) else showInfoMessage(StringRes.not_connected) }
    }
    override fun onMembersChanged() = reload(conversationJid)
    /**
     * Nothing to release here.
     */
    override fun destroy() {}

    override fun onResume() {
        super.onResume()
        // The admins screen may have changed the roles.
        loadItems()
    }

    override fun onDestroy() {
        // Unregisters before the fragment goes, so RoomManager stops calling it.
        RoomManager.removeModel(this)
        super.onDestroy()
    }

    companion object {
        const val CURRENT_CONVERSATION = "com.zalrebex.dial.CURRENT_CONVERSATION"
    }
}
