package com.zalrebex.project.core.managers

import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.utils.CheckNumbersManager
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/** The group chats (rooms): the one the user looks at, and the requests about them sent to the server. */
object RoomManager {
    private var current: Conversation? = null
    private val models = CopyOnWriteArrayList<RoomModel>()
    /** The requests sent and not answered yet. */
    private val pending = Collections.synchronizedSet(HashSet<String>())

    /** The group chat whose members or call the user opens. */
    val conversation: Conversation? get() = current

    /** The group chat whose members or call the user opens. */
    fun setConversation(conversation: Conversation?) {
        current = conversation
        // Its members' numbers are checked: which are the app's users, with their profiles.
        CheckNumbersManager.checkNumbers(conversation)
    }

    /**
     * The user registered again. The messaging server relays a group's messages and calls to each
     * member as they come, so there is no room to join again.
     */
    fun connected() {
    }

    fun addModel(model: RoomModel) {
        models.addIfAbsent(model)
    }

    fun removeModel(model: RoomModel) {
        models.remove(model)
    }

    /** Whether the command (for number, when given) was sent for the group jid and not answered yet. */
    fun checkRequest(jid: String, command: GroupCommand, number: String? = null): Boolean = key(jid, command, number) in pending

    /** Makes the member number an admin or a plain member. */
    fun changeMemberRole(conversation: Conversation, role: MemberRole, number: String) =
        send(conversation, GroupCommand.changeRole, number, mapOf("number" to number, "role" to role.name))

    /** Makes all members admins (ALL_ADMIN) or only the chosen ones (NONE). */
    fun changeALLAdminSettings(conversation: Conversation, state: AdminState) =
        send(conversation, GroupCommand.changeRoleAll, null, mapOf("adminState" to state.name))

    /** Adds number to the group as a plain member. */
    fun addMember(conversation: Conversation, number: String) =
        send(conversation, GroupCommand.addMember, number, mapOf("add" to number))

    private fun key(jid: String, command: GroupCommand, number: String?) = "$jid|$command|${number.orEmpty()}"

    /** Sends the request; the server's answer (the group's roles) is stored and told to the models. */
    private fun send(conversation: Conversation, command: GroupCommand, number: String?, params: Map<String, String>) {
        val jid = conversation.conversationJid ?: return
        val group = conversation.group ?: return
        val key = key(jid, command, number)
        pending.add(key)
        val members = group.allMembers.joinToString(",") { it.memberJid + ":" + it.memberType }
        asyncThread {
            val answer = try {
                ZangiHTTPServices.getInstance().changeRoomRoles(jid, members, params, false)
            } catch (e: IOException) {
                null
            }
            val state = answer?.takeIf { it.isOk }?.body
            // The answer is kept and the request stops pending together, on the main thread, where the screens
            // read both: a screen that shows a pending change as the opposite of the kept state never sees one
            // without the other.
            mainThread {
                if (state != null) {
                    group.configuration.adminState = AdminState.valueOf(state.adminState)
                    group.allMembers.forEach { member -> state.members[member.memberJid]?.let { member.memberType = MemberRole.valueOf(it) } }
                    // Members the server has and the group not yet (one just added).
                    state.members.filterKeys { jid -> group.allMembers.none { it.memberJid == jid } }
                        .forEach { (jid, role) -> group.allMembers.add(GroupMember(jid, MemberRole.valueOf(role))) }
                    ConversationDao.saveGroup(group)
                }
                pending.remove(key)
                for (model in models) {
                    if (state != null) model.requestResponce(command, conversation, number) else model.requestFaild(command, jid, number, answer?.message)
                }
            }
        }
    }

    /** The server's answer about a group: whether all are admins, and each member's role by number. */
    class RoomState(val adminState: String, val members: Map<String, String>)
}
