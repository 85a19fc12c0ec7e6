/*
 * Reads and writes chats in the conversations table. Every read goes through SELECT, which LEFT
 * JOINs hidden_conversations to give each row a hidden flag, then through fromCursor and complete.
 * complete pulls in the last message and pins from MessageDao, the group and its members from
 * chat_groups and group_members, and the contact number from ContactNumberDao. save writes a chat
 * by its jid and then its group through saveGroup. The hidden set is kept apart by setHidden and
 * clearHidden, so deleting a chat leaves its hidden entry. Each loaded chat costs several further
 * queries.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.project.core.dataaccess.AppDatabase
import com.zalrebex.project.core.dataaccess.bool
import com.zalrebex.project.core.dataaccess.int
import com.zalrebex.project.core.dataaccess.long
import com.zalrebex.project.core.dataaccess.queryFirst
import com.zalrebex.project.core.dataaccess.queryList
import com.zalrebex.project.core.dataaccess.str
import com.zalrebex.project.core.dataaccess.upsert
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.screens.sms.ZPinnedMessageType

/**
 * The chats (conversations table), their groups (chat_groups, group_members) and the ids hidden
 * behind the hide-conversation code (hidden_conversations). A loaded chat is complete for the
 * list: its last message, group with members and me, contact number, name, pinned messages,
 * visibilityStatus (1 hidden), isFromServer and conversationId (the group's id for a group, else
 * the jid).
 */
object ConversationDao {

    /**
     * The IS NOT NULL test yields 1 when the chat's jid is in hidden_conversations, else 0;
     * fromCursor copies it to visibilityStatus.
     */
    private const val SELECT = """SELECT c.*, h.conversation_jid IS NOT NULL AS hidden FROM conversations c
        LEFT JOIN hidden_conversations h ON h.conversation_jid = c.conversation_jid"""

    /** Pinned chats first, the latest pinned first, then the latest updated. */
    private const val ORDER = " ORDER BY c.pinned DESC, CASE WHEN c.pinned THEN c.pinned_date ELSE 0 END DESC, c.last_update_date DESC"

    /** The pinned types (PIN, PIN_SENT, PIN_RECEIVED) as an SQL list of values. */
    internal val PINNED = listOf(ZPinnedMessageType.PIN, ZPinnedMessageType.PIN_SENT, ZPinnedMessageType.PIN_RECEIVED)
        .joinToString(",") { it.value.toString() }

    fun getConversationByChat(chat: String?): Conversation? {
        // A null chat returns null without a query.
        chat ?: return null
        return AppDatabase.db.queryFirst("$SELECT WHERE c.conversation_jid = ?", arrayOf(chat), ::fromCursor)
    }

    /**
     * The id is bound as text; the INTEGER column's affinity makes SQLite compare it as a number.
     */
    internal fun getConversationById(id: Long): Conversation? =
        AppDatabase.db.queryFirst("$SELECT WHERE c.id = ?", arrayOf(id.toString()), ::fromCursor)

    /**
     * Only group rows; their conversation_id holds the group's uid, as save writes it.
     */
    internal fun getConversationByGroupId(groupId: String?): Conversation? =
        AppDatabase.db.queryFirst("$SELECT WHERE c.is_group AND c.conversation_id = ?", arrayOf(groupId), ::fromCursor)

    /** The chats that match the condition (SQL after WHERE over c and hidden), in list order. */
    internal fun query(where: String = "1", args: Array<String?> = arrayOf()): List<Conversation> =
        AppDatabase.db.queryList("$SELECT WHERE $where$ORDER", args, ::fromCursor)

    /** Writes every stored field of the chat (and its group), adding it when its jid is not stored yet. */
    internal fun save(conversation: Conversation) {
        // A chat without a jid is not written.
        val jid = conversation.conversationJid ?: return
        val group = conversation.group
        val values = ContentValues()
        values.put("conversation_jid", jid)
        // An explicit conversationId wins. Otherwise a group gets its group's uid, falling back to
        // the jid, and a one-to-one chat gets its jid; a group with uid "g1" and no id stores
        // "g1".
        values.put("conversation_id", conversation.conversationId ?: if (conversation.isGroup) group?.filedUid ?: jid else jid)
        values.put("name", conversation.name)
        values.put("display_number", conversation.displayNumber)
        values.put("display_email", conversation.displayEmail)
        values.put("e164_number", conversation.e164number)
        values.put("is_group", conversation.isGroup)
        values.put("personal", conversation.isPersonal)
        values.put("kicked", conversation.isKicked)
        values.put("system_message", conversation.isSystemMessage)
        values.put("pinned", conversation.isPinned)
        values.put("pinned_date", conversation.pinnedDate)
        values.put("last_update_date", conversation.lastUpdateDate)
        // Only the last message's id is stored; complete loads the message back from MessageDao.
        values.put("last_msg_id", conversation.zangiMessages?.msgId)
        values.put("last_message", conversation.lastMessage)
        values.put("last_reaction_id", conversation.lastReactionId)
        values.put("incomplete_text", conversation.incompleteText)
        values.put("background_path", conversation.backgroundPath)
        values.put("call_id", conversation.callId)
        // Updates the row with this jid, else inserts one; the UNIQUE jid keeps one row per chat.
        AppDatabase.db.upsert("conversations", values, "conversation_jid = ?", arrayOf(jid))
        // The group is written afterwards in its own transaction, not in one shared with the
        // chat's row.
        if (group != null) saveGroup(group)
    }

    internal fun delete(jid: String?) {
        // Deletes only the conversations row; the group rows and the hidden entry are left as they
        // are.
        AppDatabase.db.delete("conversations", "conversation_jid = ?", arrayOf(jid))
    }

    internal fun deleteAll() {
        AppDatabase.db.delete("conversations", null, null)
    }

    fun getGroup(filedUid: String?): Group? {
        // A null uid returns null without a query.
        filedUid ?: return null
        val db = AppDatabase.db
        val group = db.queryFirst("SELECT * FROM chat_groups WHERE filed_uid = ?", arrayOf(filedUid)) { c ->
            Group().apply {
                this.filedUid = filedUid
                filedName = c.str("filed_name")
                isDeleted = c.bool("deleted")
                // admin_state and me_role hold enum ordinals (see saveGroup); getOrElse turns an
                // ordinal outside the enum's range into the default rather than throwing.
                configuration.adminState = AdminState.values().getOrElse(c.int("admin_state")) { AdminState.NONE }
                groupCallId = c.str("group_call_id")
                recentId = c.long("recent_id")
                // me is set only when a me_jid is stored.
                c.str("me_jid")?.let { me = GroupMember(it, MemberRole.values().getOrElse(c.int("me_role")) { MemberRole.MEMBER }) }
            }
        } ?: return null
        // The stored members replace whatever the new Group held.
        group.allMembers = db.queryList("SELECT * FROM group_members WHERE group_uid = ?", arrayOf(filedUid)) { c ->
            GroupMember(c.str("member_jid"), MemberRole.values().getOrElse(c.int("member_type")) { MemberRole.MEMBER })
        }
        // One ContactNumberDao lookup per member.
        for (member in group.allMembers) {
            member.contactNumber = ContactNumberDao.getContactNumber(member.memberJid)
            // me is swapped for the same member's object from allMembers, so it carries the
            // contact number too.
            if (member.memberJid == group.me?.memberJid) group.me = member
        }
        return group
    }

    /** Writes the group's row and replaces its members. */
    internal fun saveGroup(group: Group) {
        // A group without a uid is not written.
        val uid = group.filedUid ?: return
        val values = ContentValues()
        values.put("filed_uid", uid)
        values.put("filed_name", group.filedName)
        values.put("deleted", group.isDeleted)
        // Stored as the ordinal, so reordering AdminState or MemberRole changes what existing rows
        // mean.
        values.put("admin_state", group.configuration?.adminState?.ordinal ?: 0)
        values.put("group_call_id", group.groupCallId)
        values.put("recent_id", group.recentId)
        values.put("me_jid", group.me?.memberJid)
        values.put("me_role", group.me?.memberType?.ordinal)
        // The group row and its member list change together or not at all.
        AppDatabase.transaction {
            upsert("chat_groups", values, "filed_uid = ?", arrayOf(uid))
            // All members are deleted, then rewritten, so members no longer in allMembers
            // disappear.
            delete("group_members", "group_uid = ?", arrayOf(uid))
            for (member in group.allMembers) {
                val row = ContentValues()
                row.put("group_uid", uid)
                // continue inside the argument skips a member with no jid.
                row.put("member_jid", member.memberJid ?: continue)
                row.put("member_type", member.memberType?.ordinal ?: MemberRole.MEMBER.ordinal)
                // A jid listed twice keeps the last entry's role, by REPLACE on the (group_uid,
                // member_jid) key.
                insertWithOnConflict("group_members", null, row, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    internal fun isHidden(jid: String?): Boolean =
        AppDatabase.db.queryFirst("SELECT 1 FROM hidden_conversations WHERE conversation_jid = ?", arrayOf(jid)) { true } ?: false

    /**
     * Column 0 is the only one selected.
     */
    internal fun hiddenIds(): List<String> =
        AppDatabase.db.queryList("SELECT conversation_jid FROM hidden_conversations", arrayOf()) { it.getString(0) }

    internal fun setHidden(jid: String?, hidden: Boolean) {
        // A null or empty jid changes nothing.
        if (jid.isNullOrEmpty()) return
        if (hidden) {
            val values = ContentValues()
            values.put("conversation_jid", jid)
            // IGNORE makes hiding an already hidden chat a no-op.
            AppDatabase.db.insertWithOnConflict("hidden_conversations", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            AppDatabase.db.delete("hidden_conversations", "conversation_jid = ?", arrayOf(jid))
        }
    }

    internal fun clearHidden() {
        // Unhides every chat.
        AppDatabase.db.delete("hidden_conversations", null, null)
    }

    private fun fromCursor(c: Cursor): Conversation {
        val conversation = Conversation()
        conversation.conversationJid = c.str("conversation_jid")
        // A NULL conversation_id falls back to the jid.
        conversation.conversationId = c.str("conversation_id") ?: conversation.conversationJid
        conversation.name = c.str("name")
        conversation.displayNumber = c.str("display_number")
        conversation.displayEmail = c.str("display_email")
        conversation.e164number = c.str("e164_number")
        // Set before complete, which reads isGroup to choose between the group and the contact
        // branch.
        conversation.setGroup(c.bool("is_group"))
        conversation.isPersonal = c.bool("personal")
        conversation.isKicked = c.bool("kicked")
        conversation.isSystemMessage = c.bool("system_message")
        conversation.isPinned = c.bool("pinned")
        conversation.pinnedDate = c.long("pinned_date")
        conversation.lastUpdateDate = c.long("last_update_date")
        conversation.lastMessage = c.str("last_message")
        conversation.lastReactionId = c.str("last_reaction_id")
        conversation.incompleteText = c.str("incomplete_text")
        conversation.backgroundPath = c.str("background_path")
        conversation.callId = c.str("call_id")
        // The hidden column from SELECT: 1 hidden, 0 not.
        conversation.visibilityStatus = c.int("hidden")
        return complete(conversation, c.str("last_msg_id"))
    }

    /** Fills in what other tables hold: last message, group, contact number, name and pins. */
    private fun complete(conversation: Conversation, lastMsgId: String?): Conversation {
        val jid = conversation.conversationJid
        // The last message is loaded by the id save stored.
        conversation.zangiMessages = MessageDao.getMessageById(lastMsgId)
        if (conversation.isGroup) {
            // Looked up by conversationId, which save fills with the group's uid.
            val group = getGroup(conversation.conversationId)
            conversation.setGroup(group)
            // The group's name wins over the stored name; without a group the stored name stays.
            conversation.name = group?.filedName ?: conversation.name
        } else {
            // A number of no contact is still the chat's number (not stored).
            val number = ContactNumberDao.getContactNumber(jid, conversation.displayEmail)
                ?: ContactNumber().apply { this.number = jid; fullNumber = jid }
            // getContactNumber maps a fresh object on each call, so this list holds only chats
            // loaded with that object.
            number.conversations.add(conversation)
            conversation.contactNumber = number
            conversation.isFromServer = conversation.isSystemMessage
            // Name order: the first contact's display name, the stored name, the display number,
            // then the jid; a chat with no contact, no name and display number "+1 555" is named
            // "+1 555".
            conversation.name = number.firstContact?.displayName ?: conversation.name ?: conversation.displayNumber ?: jid
        }
        // This chat's messages whose pinned type is one of PINNED, oldest pin first, with the row
        // id breaking ties.
        conversation.pinnedMessagesList =
            MessageDao.query("m.chat = ? AND m.pinned_type IN ($PINNED) ORDER BY m.pinned_time, m.id", arrayOf(jid)).toMutableList()
        return conversation
    }
}
