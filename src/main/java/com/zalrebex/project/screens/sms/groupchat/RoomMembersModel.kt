/*
 * Backs a group-chat members screen with one sorted list. Its first entry is a placeholder row for
 * the all-admins switch. Only when the group is not all-admin is it followed by the current user,
 * the owner and the other members, each with an admin flag. loadModel builds the list and
 * registers with RoomManager, whose callbacks post to the main handler and either rebuild the list
 * through createAdapter or resync single rows through updateAdapter. While RoomManager reports a
 * role request pending, the affected row shows the requested state as loading and disabled, and
 * search swaps a filtered copy into the adapter without touching the backing list.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.SortedArrayList
import com.zalrebex.project.core.utils.mainThread
import resources.StringRes
import java.lang.ref.WeakReference

class RoomMembersModel : ViewModel(), RoomMembersAdapterDelegate, RoomModel {

    /**
     * Set by loadModel, which falls back to the application context when passed null; it supplies
     * the creator and "you" labels, so loadModel must run before member rows are built.
     */
    lateinit var mContext: Context
    var delegate: WeakReference<RoomMembersModelDelegate>? = null
    var adapter: RoomMembersAdapter? = null
    /**
     * Must be assigned before RoomManager delivers a delete response or a destroy call, since both
     * read it and a lateinit read before assignment throws.
     */
    lateinit var activity: WeakReference<AppCompatActivity>

    var view: WeakReference<RoomMembersView>? = null
        set(value) {
            field = value
            // The adapter is attached in this setter, so setting the view before loadModel has
            // created the adapter leaves the recycler with a null adapter.
            value?.get()?.recyclerView?.adapter = adapter
        }

    /**
     * Backing list for the adapter; createAdapter puts the all-admins header row (role DELETED,
     * empty strings) at index 0, and search and changeRoleAll handling address it there directly.
     */
    private val list = SortedArrayList<RoomMembersItemInfo>()

    fun loadModel(context: Context?) {
        mContext = context ?: MainApplication.mainContext!!
        createAdapter(false)
        // Registers for RoomManager callbacks; onDestroy removes the registration.
        RoomManager.addModel(this)
    }

    override fun onItemClick(position: Int, item: RoomMembersItemInfo) {
        // The requested role follows the item's current isChecked value: checked asks for ADMIN,
        // unchecked for MEMBER. The row stays loading until requestResponce or requestFaild
        // resyncs it through updateAdapter(number).
        val role =
            if (item.isChecked) MemberRole.ADMIN else MemberRole.MEMBER
        RoomManager.changeMemberRole(
            RoomManager.conversation!!,
            role,
            item.number
        )
        item.isLoading = true
        mainThread {
            adapter?.notifyItemChanged(position)
        }
    }

    override fun onSwitchChanged(checked: Boolean) {
        if (checked) {
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.ALL_ADMIN)
            // Rebuilding after the request lets the header pick up the pending changeRoleAll and
            // show the requested state as loading.
            createAdapter(false)
        } else {
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.NONE)
            createAdapter(false)
        }
    }

    override fun infoChanged(conversation: Conversation) {
        MainApplication.mainHandler.post {
            updateAdapter()
        }
    }

    override fun requestFaild(command: GroupCommand, jid: String, number: String?) {
        MainApplication.mainHandler.post {
            // A failed all-admin change rebuilds the header from the stored state; a failed
            // single-role change resets that member's row from the group's member list.
            if (command == GroupCommand.changeRoleAll) {
                createAdapter(false)
            } else if (command == GroupCommand.changeRole) {
                updateAdapter(number)
            }
        }
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?) {
        // Responses for any other conversation are ignored.
        if (conversation.conversationJid == RoomManager.conversation?.conversationJid) {
            if (command == GroupCommand.changeRoleAll || command == GroupCommand.changeRole || command == GroupCommand.delete) {
                MainApplication.mainHandler.post {
                    if (command == GroupCommand.changeRoleAll) {
                        // Only the header row is reset here: loading is cleared, the row is
                        // re-enabled, and it is checked from the group's stored adminState.
                        val item = list[0]
                        item.isLoading = false
                        item.isEnabled = true
                        item.isChecked = RoomManager.conversation?.group?.configuration?.adminState == AdminState.ALL_ADMIN
                        mainThread {
                            adapter?.notifyItemChanged(0)
                        }
                    } else if (command == GroupCommand.changeRole) {
                        updateAdapter(number)
                    } else if (command == GroupCommand.delete) {
                        // A delete response for this conversation closes the screen.
                        activity.get()?.finish()
                    }
                }
            }
        }
    }

    override fun destroy() {
        MainApplication.mainHandler.post {
            activity.get()?.onBackPressed()
        }
    }

    override fun rollChanged(roll: String?) {
        super.rollChanged(roll)
    }

    /**
     * With a number, resyncs only that member's row; without one, walks every member except the
     * owner and the current user. Rows are matched by number against adapter.itemInfo, which
     * during a search is the filtered list, so the notified indices are positions in what is
     * displayed. The adapter must already exist, and the method returns silently when the group
     * has no member list.
     */
    fun updateAdapter(number: String? = null) {
        val members = RoomManager.conversation?.group?.actualMembers ?: return

        if (number != null) {
            adapter!!.itemInfo.forEachIndexed { index, roomMembersItemInfo ->
                if (roomMembersItemInfo.number == number) {
                    if (roomMembersItemInfo.isLoading) {
                        roomMembersItemInfo.isLoading = false
                        roomMembersItemInfo.isEnabled = true
                    }
                    // Sets isChecked to whether the member's stored role is ADMIN; for example, a
                    // row left checked after a failed ADMIN request for a MEMBER ends up
                    // unchecked.
                    for (member in members) {
                        if (roomMembersItemInfo.number != member.memberJid) {
                            continue
                        }
                        val isAdmin = member.memberType == MemberRole.ADMIN
                        if (isAdmin != roomMembersItemInfo.isChecked) {
                            roomMembersItemInfo.isChecked = isAdmin
                            break
                        }
                    }
                    mainThread {
                            adapter?.notifyItemChanged(index)
                    }
                    // Stops at the first row with that number.
                    return
                }
            }
            return
        }

        members.forEach { member ->
            if (member.memberType != MemberRole.OWNER && member.memberJid != AppUserManager.userNumber) {
                adapter!!.itemInfo.forEachIndexed { infoIndex, roomMembersItemInfo ->
                    if (roomMembersItemInfo.number == member.memberJid) {
                        if (roomMembersItemInfo.isLoading) {
                            roomMembersItemInfo.isLoading = false
                            roomMembersItemInfo.isEnabled = true
                            mainThread {
                                adapter?.notifyItemChanged(infoIndex)
                            }
                        }

                        val isAdmin = member.memberType == MemberRole.ADMIN
                        if (isAdmin != roomMembersItemInfo.isChecked) {
                            roomMembersItemInfo.isChecked = isAdmin
                            mainThread {
                                adapter?.notifyItemChanged(infoIndex)
                            }
                            // After the first row whose admin flag changed, moves on to the next
                            // member.
                            return@forEach
                        }
                    }
                }
            }
        }
    }

    override fun onMembersChanged() {
        MainApplication.mainHandler.post {
            // Passing true makes createAdapter drop the old member rows and rebuild them from the
            // new membership.
            createAdapter(true)
        }
    }

    /**
     * Appends member rows. The current user comes first, labelled creator when owner or "you"
     * otherwise, then the owner if the current user is not the owner. Both rows are checked and
     * disabled, and each is removed from members so the loop below does not add it again. Adds
     * nothing when there is no conversation or member list.
     */
    fun createAdapterMembersItems() {
        val conv = RoomManager.conversation ?: return
        val members = conv.group?.actualMembers ?: return

        var addOwner = true
        conv.me?.let {
            val me = it
            val date = if (me.memberType == MemberRole.OWNER) {
                addOwner = false
                mContext.getString(StringRes.room_members_creator)
            } else {
                mContext.getString(StringRes.bracket_you)
            }

            list.insertSorted(
                RoomMembersItemInfo(
                    user = me,
                    role = me.memberType,
                    number = me.memberJid,
                    name = me.displayName,
                    date = date,
                    isChecked = true,
                    isLoading = false,
                    isEnabled = false))
            members.remove(me)
        }
        if (addOwner) {
            conv.owner?.let {
                val owner = it
                val date = mContext.getString(StringRes.room_members_creator)
                list.insertSorted(
                    RoomMembersItemInfo(
                        user = owner,
                        role = owner.memberType,
                        number = owner.memberJid,
                        name = owner.displayName,
                        date = date,
                        isChecked = true,
                        isLoading = false,
                        isEnabled = false
                    )
                )
                members.remove(owner)
            }
        }

        members.forEach { it ->
            var isAA = false
            // Rows show a member's own ADMIN role only when the conversation's adminState is not
            // ALL_ADMIN; otherwise they start unchecked.
            if (RoomManager.conversation?.adminState != AdminState.ALL_ADMIN) {
                isAA = it.memberType == MemberRole.ADMIN
            }
            var isLoading = false
            var isEnabled = true
            if (RoomManager.checkRequest(
                    RoomManager.conversation?.conversationJid!!,
                    GroupCommand.changeRole,
                    it.memberJid
                )
            ) {
                // A pending changeRole for this member inverts the stored flag to show the
                // requested one, so a MEMBER being promoted shows checked, loading and disabled.
                isAA = !isAA
                isLoading = true
                isEnabled = false
            }
            list.insertSorted(
                RoomMembersItemInfo(
                    user = it,
                    role = it.memberType,
                    number = it.memberJid,
                    name = it.displayName,
                    date = "",
                    isChecked = isAA,
                    isLoading = isLoading,
                    isEnabled = isEnabled
                )
            )
        }
    }

    /**
     * Sets the header row from the group's adminState and brings the member rows in line.
     * All-admin leaves only the header; otherwise rows are built when none exist, or rebuilt when
     * allMemberSButtonClicked is true. It then creates the adapter on first use, or else hands it
     * the list, and refreshes everything.
     */
    fun createAdapter(allMemberSButtonClicked: Boolean) {

        // Elvis binds tighter than ==, so a missing configuration counts as ALL_ADMIN.
        val admins = RoomManager.conversation?.group?.configuration?.adminState ?: AdminState.ALL_ADMIN == AdminState.ALL_ADMIN

        var isChecked = admins
        var isLoading = false
        var isEnabled = true

        // While a request is pending, show the requested state as loading
        if (RoomManager.checkRequest(
                RoomManager.conversation?.conversationJid!!,
                GroupCommand.changeRoleAll
            )
        ) {
            isChecked = !isChecked
            isLoading = true
            isEnabled = false
        }

        // Menu items are shown only while the header is unchecked, that is, not all-admin and not
        // pending a switch to it.
        delegate?.get()?.changeMenuItemsVisability(!isChecked)

        if (list.size == 0) {
            list.add(
                RoomMembersItemInfo(
                    user = "",
                    role = MemberRole.DELETED,
                    number = "",
                    name = "",
                    date = "",
                    isChecked = isChecked,
                    isLoading = isLoading,
                    isEnabled = isEnabled
                )
            )
        } else {
            list[0].isChecked = isChecked
            list[0].isLoading = isLoading
            list[0].isEnabled = isEnabled
        }

        // Example: stored state NONE with a pending changeRoleAll makes isChecked flip from false
        // to true, so the else branch drops the member rows and only the loading header remains.
        if (!isChecked) {
            if (allMemberSButtonClicked) {
                val item = list[0]
                list.clear()
                list.add(item)
            }

            if (list.size == 1) {
                createAdapterMembersItems()
            }
        } else {
            if (list.size > 1) {
                val item = list[0]
                list.clear()
                list.add(item)
            }
        }

        if (adapter == null) {
            adapter = RoomMembersAdapter(this, list)
        } else {
            adapter?.setItemInfo(list)
        }
        adapter?.notifyDataSetChanged()
    }

    fun onDestroy() {
        RoomManager.removeModel(this)
    }

    /**
     * Null text is ignored and empty text restores the full list. Otherwise the query is
     * lowercased and a leading "+" dropped, so "+44" matches any name or number containing "44".
     * The header row is kept first, and other rows are matched by name, then by number. The list
     * must be non-empty, since index 0 is read unconditionally.
     */
    fun onSearchTextChanged(text: String?) {
        if (text != null && text.isNotEmpty()) {
            var searchQuery = text.lowercase()
            val l = ArrayList<RoomMembersItemInfo>()
            if (searchQuery.startsWith("+")) {
                searchQuery = searchQuery.substring(1, searchQuery.length)
            }
            l.add(list[0])
            list.forEach {
                if (it.role != MemberRole.DELETED) {
                    val name = it.name.toString().lowercase()
                    if (name.contains(searchQuery)) {
                        l.add(it)
                    } else {
                        val number = it.number.lowercase()
                        if (number.contains(searchQuery)) {
                            l.add(it)
                        }
                    }
                }
            }
            adapter?.setItemInfo(l)
            adapter?.notifyDataSetChanged()
        } else if (text != null && text.isEmpty()) {
            adapter?.setItemInfo(list)
            adapter?.notifyDataSetChanged()
        }
    }
}
