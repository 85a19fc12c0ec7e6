package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.sms.search.enums.SearchSmsType
import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.project.core.dataaccess.AppDatabase
import com.zalrebex.project.core.dataaccess.bool
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.dataaccess.int
import com.zalrebex.project.core.dataaccess.likeAnywhere
import com.zalrebex.project.core.dataaccess.long
import com.zalrebex.project.core.dataaccess.queryFirst
import com.zalrebex.project.core.dataaccess.queryList
import com.zalrebex.project.core.dataaccess.str
import com.zalrebex.project.core.dataaccess.upsert
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.ZPinnedMessageType

/**
 * The app's local store, kept in SQLite (AppDatabase): chats and their visibility, messages with
 * their info, pins and delivery reports, contacts and numbers, groups, call history and settings.
 */
object StorageService {

    private const val AUDIO_EXTENSIONS = "'mp3','m4a','aac','wav','ogg','amr','flac'"

    // Conversations

    fun getConversationItemByChat(chat: String?): Conversation? = ConversationDao.getConversationByChat(chat)

    /** The chat with this row id (the id the mute change carries). */
    fun getConversationItemById(id: Long): Conversation? = ConversationDao.getConversationById(id)

    /** Every chat: pinned ones first (latest pinned first), then the latest updated first. */
    fun getConversations(): List<Conversation> = ConversationDao.query()

    /** The chats that are not hidden, in the order of getConversations. */
    fun getVisibilityConversations(): List<Conversation> = ConversationDao.query("h.conversation_jid IS NULL")

    /** Only the hidden chats (visibilityStatus 1). */
    fun getOnlyHidedConversations(): List<Conversation> = ConversationDao.query("h.conversation_jid IS NOT NULL")

    /** The chats with unread incoming messages whose name or number contains key. */
    fun getAllUnReadConversations(key: String?): List<Conversation> =
        ConversationDao.query("EXISTS (SELECT 1 FROM messages m WHERE m.chat = c.conversation_jid AND m.incoming AND NOT m.seen)")
            .filter { key.isNullOrEmpty() || it.name?.contains(key, true) == true || it.displayNumber?.contains(key, true) == true }

    /** Stores the chat's fields (and its group), adding the chat when it is not stored yet. */
    fun updateConversation(conversation: Conversation) = ConversationDao.save(conversation)

    /** Pins or unpins the chat, here and in the store; a pin is dated now. */
    fun updateConversationPinned(conversation: Conversation, pinned: Boolean) {
        conversation.isPinned = pinned
        conversation.pinnedDate = if (pinned) System.currentTimeMillis() else 0L
        val values = ContentValues()
        values.put("pinned", pinned)
        values.put("pinned_date", conversation.pinnedDate)
        updateConversationColumns(conversation, values)
    }

    /** Makes message the chat's last one (null for none) with reactionId as its last reaction. */
    fun setConversationLastMessage(conversation: Conversation, message: ZangiMessage?, reactionId: String?) {
        conversation.zangiMessages = message
        conversation.lastMessage = message?.msg
        conversation.lastReactionId = reactionId
        val values = ContentValues()
        values.put("last_msg_id", message?.msgId)
        values.put("last_message", conversation.lastMessage)
        values.put("last_reaction_id", reactionId)
        values.put("last_update_date", conversation.lastUpdateDate)
        updateConversationColumns(conversation, values)
    }

    /** The group's chat, made (with the group) when there is none. */
    fun createOrGetConversationForGroup(filedUid: String?): Conversation? {
        filedUid ?: return null
        ConversationDao.getConversationByGroupId(filedUid)?.let { return it }
        val conversation = Conversation()
        conversation.conversationJid = filedUid
        conversation.conversationId = filedUid
        conversation.setGroup(true)
        conversation.setGroup(getGroup(filedUid) ?: Group().apply { this.filedUid = filedUid })
        ConversationDao.save(conversation)
        return getConversationItemByChat(filedUid)
    }

    /** Removes the chat with all its messages. */
    fun deleteConversation(conversation: Conversation) {
        MessageDao.deleteChat(conversation.conversationJid)
        ConversationDao.delete(conversation.conversationJid)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_DELETED, conversation.conversationJid)
    }

    /** Removes every chat with all messages. */
    fun removeAllConversations() {
        val jids = ConversationDao.query().map { it.conversationJid }
        AppDatabase.transaction {
            for (table in listOf("conversations", "messages", "message_info", "message_status_info")) {
                delete(table, null, null)
            }
        }
        jids.forEach { NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_DELETED, it) }
    }

    private fun updateConversationColumns(conversation: Conversation, values: ContentValues) {
        AppDatabase.db.update("conversations", values, "conversation_jid = ?", arrayOf(conversation.conversationJid))
    }

    // Messages

    fun getMessageById(msgId: String?): ZangiMessage? = MessageDao.getMessageById(msgId)

    /** The chat's pictures, videos, voice messages and files, newest first (the shared-media grid); none still to come from the file store. */
    fun getSharedMediaMessages(chat: String?): List<ZangiMessage> =
        MessageDao.query("m.chat = ? AND m.message_type IN (?, ?, ?, ?) AND (m.file_path IS NOT NULL OR m.file_url IS NULL) ORDER BY m.time DESC, m.id DESC",
            arrayOf(chat) + listOf(MessageType.image, MessageType.video, MessageType.voice, MessageType.file).map { it.value.toString() })

    /** The chat's newest message, or null. */
    fun getLastMessage(chat: String?): ZangiMessage? = MessageDao.getLastMessage(chat)

    /** Stores every field of the message, adding it when it is not stored yet. */
    fun updateMessage(message: ZangiMessage) = MessageDao.save(message)

    /** The outgoing messages the server has not taken yet, oldest first. */
    fun getPendingMessages(): List<ZangiMessage> =
        MessageDao.query("NOT m.incoming AND m.status = ? ORDER BY m.time, m.id", arrayOf(MessageStatus.pending.value.toString()))

    fun updateMessageStatus(message: ZangiMessage) = updateMessageColumns(message) { put("status", message.status.value) }

    /** Keeps the message's file path and its address in the file store. */
    fun updateMessageFile(message: ZangiMessage) = updateMessageColumns(message) {
        put("file_path", message.filePath)
        put("file_url", message.fileUrl)
    }

    fun updateAspectRatio(message: ZangiMessage) = updateMessageColumns(message) { put("aspect_ratio", message.aspectRatio) }

    /** Stores the link preview's image url with its page's title, description and canonical url. */
    fun updateImageUrl(message: ZangiMessage) = updateMessageColumns(message) {
        put("image_url", message.imageUrl)
        put("title", message.title)
        put("description", message.description)
        put("cannonical_url", message.cannonicalUrl)
    }

    /** Removes the message; done when this returns, so the chat's last message can be read at once. */
    fun deleteMessageAsync(message: ZangiMessage) = MessageDao.delete(listOf(message))

    fun deleteMessagesAsync(messages: List<ZangiMessage>) = MessageDao.delete(messages)

    fun addMessageInfo(info: ZangiMessageInfo) = MessageDao.saveInfo(info)

    fun updateMessageInfo(info: ZangiMessageInfo) = MessageDao.saveInfo(info)

    /** The chat's voice messages, oldest first. */
    fun getConversationVoiceFiles(chat: String?): MutableList<ZangiMessage> =
        MessageDao.query("m.chat = ? AND m.message_type = ${MessageType.voice.value} ORDER BY m.time, m.id", arrayOf(chat)).toMutableList()

    /** Unpins every pinned message of the chat. */
    fun unpinAllPinnedMessages(chat: String?) = unpin(chat, ConversationDao.PINNED)

    /** Unpins the chat's messages pinned by the other side (PIN_RECEIVED), as its "unpin all" asks. */
    fun unpinAllPinnedMessagesPinnedOnlyByMe(chat: String?) = unpin(chat, ZPinnedMessageType.PIN_RECEIVED.value.toString())

    /** Unpins the chat's messages of the pinned types (values), here and in the open chat's pinned list. */
    private fun unpin(chat: String?, types: String) {
        val values = ContentValues()
        values.put("pinned_type", ZPinnedMessageType.UNPIN.value)
        values.put("pinned_time", 0L)
        AppDatabase.db.update("messages", values, "chat = ? AND pinned_type IN ($types)", arrayOf(chat))
        val open = ConversationManager.currentConversation?.takeIf { it.conversationJid == chat } ?: return
        val unpinned = types.split(',').map { it.toInt() }
        synchronized(open.pinnedMessagesList) {
            open.pinnedMessagesList.removeAll { it.pinnedType.value in unpinned }
        }
    }

    /** The group members' reports with this status (MessageStatus value) for the message, earliest first. */
    fun getMsgStatusInfoByMsgIdAndStatus(msgId: String?, status: Int): List<MessageStatusInfo> =
        AppDatabase.db.queryList("SELECT * FROM message_status_info WHERE msg_id = ? AND status = ? ORDER BY time",
            arrayOf(msgId, status.toString())) { c -> MessageStatusInfo(c.str("msg_id"), c.str("number"), c.int("status"), c.long("time")) }

    /**
     * Keeps a group member's report (delivered or seen) on the message, now: a member who saw it is
     * listed as seen only.
     */
    fun addMsgStatusInfo(msgId: String?, number: String?, status: MessageStatus) {
        val args = arrayOf(msgId, number)
        AppDatabase.transaction {
            if (status == MessageStatus.seen) {
                delete("message_status_info", "msg_id = ? AND number = ? AND status = ${MessageStatus.delivery.value}", args)
            } else if (queryFirst("SELECT 1 FROM message_status_info WHERE msg_id = ? AND number = ? AND status = ${MessageStatus.seen.value}", args) { true } == true) {
                return@transaction
            }
            val values = ContentValues()
            values.put("msg_id", msgId)
            values.put("number", number)
            values.put("status", status.value)
            values.put("time", System.currentTimeMillis())
            insertWithOnConflict("message_status_info", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    private fun updateMessageColumns(message: ZangiMessage, fill: ContentValues.() -> Unit) {
        MessageDao.update(message, ContentValues().apply(fill))
    }

    // Chat search: messages newest first, each with its chat

    /** Text messages containing key. */
    fun getSearchMessages(key: String?): List<ZangiMessage> =
        searchMessages("m.message_type = ${MessageType.text.value} AND m.msg LIKE ? ESCAPE '\\'", likeAnywhere(key))

    fun getAllGifFile(): List<ZangiMessage> =
        searchMessages("m.message_type = ${MessageType.image.value} AND lower(m.ext) = 'gif'", null, SearchSmsType.MEDIA_ITEM)

    fun getAllImageFile(key: String?): List<ZangiMessage> =
        searchMessages("m.message_type IN (${MessageType.image.value}, ${MessageType.thumb_image.value}) " +
            "AND ifnull(lower(m.ext), '') <> 'gif' AND ifnull(m.msg, '') LIKE ? ESCAPE '\\'", likeAnywhere(key), SearchSmsType.MEDIA_ITEM)

    fun getAllVideoFile(key: String?): List<ZangiMessage> =
        searchMessages("m.message_type IN (${MessageType.video.value}, ${MessageType.thumb_video.value}) " +
            "AND ifnull(m.msg, '') LIKE ? ESCAPE '\\'", likeAnywhere(key), SearchSmsType.MEDIA_ITEM)

    /** File messages other than audio files. */
    fun getAllMessageFile(key: String?): List<ZangiMessage> =
        searchMessages("m.message_type = ${MessageType.file.value} AND ifnull(lower(m.ext), '') NOT IN ($AUDIO_EXTENSIONS) " +
            "AND ifnull(m.msg, '') LIKE ? ESCAPE '\\'", likeAnywhere(key), SearchSmsType.DOCUMENT_TYPE)

    /** Voice messages and audio files. */
    fun getAllAudioFile(): List<ZangiMessage> =
        searchMessages("(m.message_type = ${MessageType.voice.value} OR (m.message_type = ${MessageType.file.value} " +
            "AND lower(m.ext) IN ($AUDIO_EXTENSIONS)))", null, SearchSmsType.AUDIO_TYPE)

    /** Text messages with a link (found by the chat, or an address in the text) containing key. */
    fun getAllMessagesWithLinks(key: String?): List<ZangiMessage> =
        searchMessages("m.message_type = ${MessageType.text.value} AND (i.has_link = 1 OR m.msg LIKE '%://%' OR m.msg LIKE '%www.%') " +
            "AND m.msg LIKE ? ESCAPE '\\'", likeAnywhere(key))

    /** The messages found, each with its chat and, for a file filter, the search row it shows in (rowType). */
    private fun searchMessages(where: String, arg: String?, rowType: SearchSmsType? = null): List<ZangiMessage> {
        val chats = HashMap<String?, Conversation?>()
        val messages = MessageDao.query("m.hidden = 0 AND $where ORDER BY m.time DESC, m.id DESC", if (arg == null) arrayOf() else arrayOf(arg))
        for (message in messages) {
            message.conversation = chats.getOrPut(message.chat) { getConversationItemByChat(message.chat) }
            rowType?.let { message.msgTypeBySearch = it.getValue() }
        }
        return messages
    }

    // Groups

    fun getGroup(filedUid: String?): Group? = ConversationDao.getGroup(filedUid)

    /** Stores the group's recentId, adding the group when it is not stored yet. */
    fun updateGroupRecentId(group: Group) {
        val values = ContentValues()
        values.put("recent_id", group.recentId)
        if (AppDatabase.db.update("chat_groups", values, "filed_uid = ?", arrayOf(group.filedUid)) == 0) {
            ConversationDao.saveGroup(group)
        }
    }

    // Contacts

    /** The stored number (or else e-mail address) with the contacts that hold it. */
    fun getContactNumber(number: String?, email: String? = null): ContactNumber? = ContactNumberDao.getContactNumber(number, email)

    fun addOrUpdateContactNumber(number: ContactNumber) {
        ContactNumberDao.save(number)
    }

    /** Every contact with its numbers; each number holds the chats with it. */
    fun getContactsList(): List<Contact> {
        val contacts = ContactNumberDao.getContacts()
        val chats = ConversationDao.query("NOT c.is_group").associateBy { it.conversationJid }
        for (number in contacts.flatMap { it.contactNumbers }) {
            chats[number.fullNumber]?.let { number.conversations.add(it) }
        }
        return contacts
    }

    fun getContactByIdentifire(identifire: String?): Contact? = ContactNumberDao.getContact(identifire)

    /** Stores value as the number's sync mark. */
    fun updateNumberSync(number: String?, value: String?) = ContactNumberDao.updateSync(number, value)

    // Call history: newest first

    fun isRecentExist(callId: String?): Boolean =
        callId != null && AppDatabase.db.queryFirst("SELECT 1 FROM recents WHERE call_id = ?", arrayOf(callId)) { true } == true

    /** Stores the call (and its group when that is not stored) and sets its id; false when that fails. */
    fun addRecent(recent: ZangiRecent): Boolean {
        recent.group?.let { if (getGroup(it.filedUid) == null) ConversationDao.saveGroup(it) }
        val id = AppDatabase.db.insert("recents", null, recentValues(recent))
        if (id > 0) recent.id = id
        return id > 0
    }

    fun getRecentHistory(): List<ZangiRecent> = recents("1")

    fun getRecentMissedHistory(): List<ZangiRecent> =
        recents("status IN (${RecentStatus.MISSED.id}, ${RecentStatus.MISSED_GROUP_CALL.id})")

    fun getRecent(callId: String?): ZangiRecent? = getRecentByCallId(callId)

    fun getRecentByCallId(callId: String?): ZangiRecent? = recents("call_id = ?", callId).firstOrNull()

    /** The latest call with the number. */
    fun getRecentInfo(number: String?): ZangiRecent? = recents("display_number = ?1 OR e164_number = ?1", number).firstOrNull()

    fun getRecentByGroupFieldId(filedUid: String?): ZangiRecent? = recents("group_filed_uid = ?", filedUid).firstOrNull()

    fun updateRecent(recent: ZangiRecent) {
        AppDatabase.db.update("recents", recentValues(recent), "id = ?", arrayOf(recent.id.toString()))
    }

    fun updateRecentEndTime(endTime: Long, callId: String?) {
        val values = ContentValues()
        values.put("end_time", endTime)
        AppDatabase.db.update("recents", values, "call_id = ?", arrayOf(callId))
    }

    /** Removes the call history entry with this row id. */
    fun removeRecent(id: String?) {
        AppDatabase.db.delete("recents", "id = ?", arrayOf(id))
    }

    fun removeAllRecents() {
        AppDatabase.db.delete("recents", null, null)
    }

    private fun recents(where: String, arg: String? = null): List<ZangiRecent> {
        val groups = HashMap<String?, Group?>()
        return AppDatabase.db.queryList("SELECT * FROM recents WHERE $where ORDER BY start_time DESC, id DESC",
            if (arg == null) arrayOf() else arrayOf(arg)) { c -> recentFromCursor(c, groups) }
    }

    private fun recentValues(recent: ZangiRecent) = ContentValues().apply {
        put("call_id", recent.callId)
        put("alias_number", recent.aliasNumber)
        put("display_number", recent.displayNumber)
        put("e164_number", recent.e164Number)
        put("email", recent.email)
        put("start_time", recent.startTime)
        put("end_time", recent.endTime)
        put("status", recent.status?.id)
        put("call_traffic_bytes", recent.callTrafficBytes)
        put("balance_currency", recent.balanceCurrency)
        put("balance_amount", recent.balanceAmount)
        put("network_id", recent.networkId)
        put("network_call_name", recent.networkCallName)
        put("back_termination", recent.isBackTermination)
        put("conference_call", recent.isConferenceCall)
        put("group_filed_uid", recent.groupFiledUid ?: recent.group?.filedUid)
    }

    private fun recentFromCursor(c: Cursor, groups: HashMap<String?, Group?>): ZangiRecent {
        val recent = ZangiRecent()
        recent.id = c.long("id")
        recent.callId = c.str("call_id")
        recent.aliasNumber = c.str("alias_number")
        recent.displayNumber = c.str("display_number")
        recent.e164Number = c.str("e164_number")
        recent.email = c.str("email")
        recent.startTime = c.long("start_time")
        recent.endTime = c.long("end_time")
        recent.status = c.str("status")?.let { RecentStatus.fromId(it.toInt()) }
        recent.callTrafficBytes = c.long("call_traffic_bytes")
        recent.balanceCurrency = c.str("balance_currency")
        recent.balanceAmount = c.str("balance_amount")
        recent.networkId = c.int("network_id")
        recent.networkCallName = c.str("network_call_name")
        recent.isBackTermination = c.bool("back_termination")
        recent.isConferenceCall = c.bool("conference_call")
        recent.groupFiledUid = c.str("group_filed_uid")
        recent.group = recent.groupFiledUid?.let { uid -> groups.getOrPut(uid) { getGroup(uid) } }
        return recent
    }

    // Settings

    /** The stored setting as a boolean ("true" in any case), or defaultValue when none is stored. */
    fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean = getSetting(key)?.toBoolean() ?: defaultValue

    /** The stored setting, or null when none is stored. */
    fun getSetting(key: String): String? =
        AppDatabase.db.queryFirst("SELECT value FROM settings WHERE key = ?", arrayOf(key)) { it.str("value") }

    /** Stores value under key, replacing what was there. */
    fun setSettings(key: String, value: String?) {
        val values = ContentValues()
        values.put("key", key)
        values.put("value", value)
        AppDatabase.db.upsert("settings", values, "key = ?", arrayOf(key))
    }
}
