/*
 * Reads and writes chat messages in the app's database tables messages, message_info,
 * message_reactions and message_status_info, through the AppDatabase helpers. Each read goes
 * through the SELECT join and fromCursor. fromCursor builds a ZangiMessage, attaches its info row
 * when one was joined, and loads its reactions with a further query. save writes the whole
 * message, keyed by msg_id, and then its info row. update and updateLinkInfo rewrite only chosen
 * columns of a row that is already stored, and the delete methods clear a message's rows in all
 * four tables inside one transaction.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.project.core.dataaccess.AppDatabase
import com.zalrebex.project.core.dataaccess.bool
import com.zalrebex.project.core.dataaccess.int
import com.zalrebex.project.core.dataaccess.long
import com.zalrebex.project.core.dataaccess.queryFirst
import com.zalrebex.project.core.dataaccess.queryList
import com.zalrebex.project.core.dataaccess.str
import com.zalrebex.project.core.dataaccess.upsert
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.MessageHiddenType
import com.zalrebex.project.core.model.sms.MessageReaction
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.screens.sms.ZPinnedMessageType

/**
 * The messages table and the message_info rows beside it. Types and statuses are stored by their
 * values (MessageType.getValue, MessageStatus.getValue, ZPinnedMessageType.value).
 */
object MessageDao {

    /** Outgoing images and videos sent within this many milliseconds of each other form one album. */
    val groupMessagesAllowedTime: Long = 60_000L

    /**
     * The LEFT JOIN keeps messages that have no message_info row, and their info columns come back
     * null. i.msg_id is renamed info_msg_id so it does not clash with m.msg_id, and fromCursor
     * reads that alias to tell whether an info row was joined. Callers append only a WHERE
     * condition, with any ORDER BY or LIMIT, after it.
     */
    private const val SELECT = """SELECT m.*, i.msg_id AS info_msg_id, i.has_smile, i.has_link, i.width, i.l_width
        FROM messages m LEFT JOIN message_info i ON i.msg_id = m.msg_id"""

    fun getMessageById(msgId: String?): ZangiMessage? {
        // A null id returns null at once, without running a query.
        msgId ?: return null
        return AppDatabase.db.queryFirst("$SELECT WHERE m.msg_id = ?", arrayOf(msgId), ::fromCursor)
    }

    /** Every stored message of the chat, oldest first. */
    fun getAllMessages(chat: String?): List<ZangiMessage> = query("m.chat = ? ORDER BY m.time, m.id", arrayOf(chat))

    /** Stores the link preview's page info: canonical url, title, description and the video flags. */
    fun updateLinkInfo(message: ZangiMessage) {
        // Only these five columns are written, and the row is found by msgId through update, so
        // nothing is stored when the message has no row yet.
        val values = ContentValues()
        values.put("cannonical_url", message.cannonicalUrl)
        values.put("title", message.title)
        values.put("description", message.description)
        values.put("video_url", message.isVideoUrl)
        values.put("youtube_video_url", message.isYouTubeVideoUrl)
        update(message, values)
    }

    /** The messages that match the condition (SQL after WHERE, over m and i), mapped. */
    internal fun query(where: String, args: Array<String?>): List<ZangiMessage> =
        AppDatabase.db.queryList("$SELECT WHERE $where", args, ::fromCursor)

    /** The chat's newest count messages older than before (a time), oldest first. */
    fun getMessagesBefore(chat: String?, before: Long, count: Int): List<ZangiMessage> =
        query("m.chat = ? AND m.time < ? ORDER BY m.time DESC, m.id DESC LIMIT $count", arrayOf(chat, before.toString())).reversed()

    /** Puts the member's (from) reaction on the message, or takes it off for null. */
    fun setReaction(msgId: String?, from: String?, reaction: String?) {
        // The same (msg_id, from_jid) pair picks the row to delete and the row that upsert
        // matches, so a member's new reaction to a message is written to that member's existing
        // row.
        val args = arrayOf(msgId, from)
        if (reaction == null) {
            AppDatabase.db.delete("message_reactions", "msg_id = ? AND from_jid = ?", args)
            return
        }
        val values = ContentValues()
        values.put("msg_id", msgId)
        values.put("from_jid", from)
        values.put("reaction", reaction)
        AppDatabase.db.upsert("message_reactions", values, "msg_id = ? AND from_jid = ?", args)
    }

    /** The chat's newest message, or null when it has none. */
    internal fun getLastMessage(chat: String?): ZangiMessage? =
        AppDatabase.db.queryFirst("$SELECT WHERE m.chat = ? ORDER BY m.time DESC, m.id DESC LIMIT 1", arrayOf(chat), ::fromCursor)

    /** How many incoming messages of the chat are not seen yet. */
    fun countUnread(chat: String?): Int =
        AppDatabase.db.queryFirst("SELECT COUNT(*) FROM messages WHERE chat = ? AND incoming AND NOT seen", arrayOf(chat)) { it.getInt(0) } ?: 0

    /** Marks the chat's incoming messages seen; the ones that were not seen before. */
    fun markSeen(chat: String?): List<ZangiMessage> {
        // The unseen messages are read before the update. In the other order the query would find
        // none and the caller would get an empty list. The returned messages still carry isSeen
        // false.
        val unseen = query("m.chat = ? AND m.incoming AND NOT m.seen", arrayOf(chat))
        val values = ContentValues()
        values.put("seen", true)
        AppDatabase.db.update("messages", values, "chat = ? AND incoming AND NOT seen", arrayOf(chat))
        return unseen
    }

    /** How many incoming messages are not seen yet. */
    internal fun countUnread(): Int =
        AppDatabase.db.queryFirst("SELECT COUNT(*) FROM messages WHERE incoming AND NOT seen", arrayOf()) { it.getInt(0) } ?: 0

    /** Writes every field of the message, adding it when its msgId is not stored yet; sets its id. */
    internal fun save(message: ZangiMessage) {
        // Every column is set from the message, so saving a partly filled ZangiMessage overwrites
        // the stored columns with its empty fields. Use update to change chosen columns only.
        val values = ContentValues()
        values.put("msg_id", message.msgId)
        values.put("msg", message.msg)
        values.put("chat", message.chat)
        values.put("to_jid", message.to)
        values.put("from_jid", message.from)
        values.put("email", message.email)
        values.put("incoming", message.isIncoming)
        values.put("is_group", message.isGroup)
        values.put("time", message.time)
        values.put("message_type", message.messageType.value)
        values.put("status", message.status.value)
        values.put("seen", message.isSeen)
        values.put("media_seen", message.isMediaSeen)
        // hidden is stored by its ordinal, not by a value. fromCursor maps an ordinal outside
        // MessageHiddenType back to no, so reordering that enum changes what the stored rows mean.
        values.put("hidden", message.hidden.ordinal)
        values.put("rel", message.rel)
        values.put("msg_info", message.msgInfo)
        values.put("extra", message.extra)
        values.put("ext", message.ext)
        values.put("file_path", message.filePath)
        values.put("file_url", message.fileUrl)
        values.put("thumb_path", message.thumbPath)
        values.put("one_time_media", message.isOneTimeMedia)
        values.put("outgoing_sms", message.isOutgoingSMS)
        values.put("pinned_type", message.pinnedType.value)
        values.put("pinned_time", message.pinnedTime)
        values.put("image_url", message.imageUrl)
        values.put("title", message.title)
        values.put("description", message.description)
        values.put("cannonical_url", message.cannonicalUrl)
        values.put("video_url", message.isVideoUrl)
        values.put("youtube_video_url", message.isYouTubeVideoUrl)
        values.put("aspect_ratio", message.aspectRatio)
        val db = AppDatabase.db
        // The row is matched on msg_id, so saving the same msgId twice rewrites one row. When
        // upsert gives no positive row id, the id is read back by msg_id, and 0 is used if no row
        // is found.
        val rowId = db.upsert("messages", values, "msg_id = ?", arrayOf(message.msgId))
        message.id = if (rowId > 0) rowId else
            db.queryFirst("SELECT id FROM messages WHERE msg_id = ?", arrayOf(message.msgId)) { it.long("id") } ?: 0L
        // The info row is written after the message, and only when the message has one.
        message.zangiMessageInfo?.let { saveInfo(it) }
    }

    /** Writes the given columns of the stored message with the same msgId. */
    internal fun update(message: ZangiMessage, values: ContentValues) {
        // No row changes when msgId is not stored.
        AppDatabase.db.update("messages", values, "msg_id = ?", arrayOf(message.msgId))
    }

    /**
     * Info without a msgId cannot be keyed, so it is not stored. The match on msg_id keeps one
     * info row per message.
     */
    internal fun saveInfo(info: ZangiMessageInfo) {
        info.msgId ?: return
        val values = ContentValues()
        values.put("msg_id", info.msgId)
        values.put("has_smile", info.hasSmile)
        values.put("has_link", info.hasLink)
        values.put("width", info.width)
        values.put("l_width", info.lWidth)
        AppDatabase.db.upsert("message_info", values, "msg_id = ?", arrayOf(info.msgId))
    }

    /** Removes the messages with their info and status rows. */
    internal fun delete(messages: List<ZangiMessage>) {
        // The rows of each message in the four tables are removed inside one
        // AppDatabase.transaction. An empty list removes nothing.
        AppDatabase.transaction {
            for (message in messages) {
                val args = arrayOf(message.msgId)
                delete("messages", "msg_id = ?", args)
                delete("message_info", "msg_id = ?", args)
                delete("message_status_info", "msg_id = ?", args)
                delete("message_reactions", "msg_id = ?", args)
            }
        }
    }

    /** Removes every message of the chat with their info and status rows. */
    internal fun deleteChat(chat: String?) {
        // The info, status and reaction rows are removed first because their subqueries look up
        // the chat's msg_ids in messages. Deleting from messages first would leave those rows
        // behind, with nothing to match them.
        AppDatabase.transaction {
            val args = arrayOf(chat)
            delete("message_info", "msg_id IN (SELECT msg_id FROM messages WHERE chat = ?)", args)
            delete("message_status_info", "msg_id IN (SELECT msg_id FROM messages WHERE chat = ?)", args)
            delete("message_reactions", "msg_id IN (SELECT msg_id FROM messages WHERE chat = ?)", args)
            delete("messages", "chat = ?", args)
        }
    }

    /**
     * Columns are read by name, so the cursor must come from SELECT or carry the same column
     * names.
     */
    private fun fromCursor(c: Cursor): ZangiMessage {
        val message = ZangiMessage()
        message.id = c.long("id")
        message.msgId = c.str("msg_id")
        message.msg = c.str("msg")
        message.chat = c.str("chat")
        message.to = c.str("to_jid")
        message.from = c.str("from_jid")
        message.email = c.str("email")
        message.isIncoming = c.bool("incoming")
        message.isGroup = c.bool("is_group")
        message.time = c.long("time")
        message.messageType = MessageType.fromValue(c.int("message_type"))
        // An unknown stored status becomes pending.
        message.status = MessageStatus.fromValue(c.int("status"))
        message.isSeen = c.bool("seen")
        message.isMediaSeen = c.bool("media_seen")
        message.hidden = MessageHiddenType.values().getOrElse(c.int("hidden")) { MessageHiddenType.no }
        message.rel = c.str("rel")
        message.msgInfo = c.str("msg_info")
        message.extra = c.str("extra")
        message.ext = c.str("ext")
        message.filePath = c.str("file_path")
        message.fileUrl = c.str("file_url")
        message.thumbPath = c.str("thumb_path")
        message.isOneTimeMedia = c.bool("one_time_media")
        message.isOutgoingSMS = c.bool("outgoing_sms")
        // An unknown stored pin value becomes UNPIN.
        message.pinnedType = ZPinnedMessageType.fromValueOrNull(c.int("pinned_type")) ?: ZPinnedMessageType.UNPIN
        message.pinnedTime = c.long("pinned_time")
        message.imageUrl = c.str("image_url")
        message.title = c.str("title")
        message.description = c.str("description")
        message.setCannonicalUrl(c.str("cannonical_url"))
        message.isVideoUrl = c.bool("video_url")
        message.isYouTubeVideoUrl = c.bool("youtube_video_url")
        // aspect_ratio is checked for SQL NULL, so a missing ratio stays null instead of being
        // read as 0.
        val ratio = c.getColumnIndex("aspect_ratio")
        message.aspectRatio = if (c.isNull(ratio)) null else c.getFloat(ratio)
        // info_msg_id is null exactly when the LEFT JOIN found no message_info row. In that case
        // zangiMessageInfo is left as the new ZangiMessage has it.
        if (c.str("info_msg_id") != null) {
            val info = ZangiMessageInfo()
            info.msgId = message.msgId
            info.hasSmile = c.int("has_smile")
            info.hasLink = c.int("has_link")
            info.width = c.getFloat(c.getColumnIndex("width"))
            info.lWidth = c.getFloat(c.getColumnIndex("l_width"))
            message.zangiMessageInfo = info
        }
        // Each mapped row runs its own query on message_reactions, so mapping a list of 50
        // messages makes 50 more queries.
        message.reactions = AppDatabase.db.queryList("SELECT from_jid, reaction FROM message_reactions WHERE msg_id = ?",
            arrayOf(message.msgId)) { MessageReaction(it.str("from_jid"), it.str("reaction")) }
        return message
    }
}
