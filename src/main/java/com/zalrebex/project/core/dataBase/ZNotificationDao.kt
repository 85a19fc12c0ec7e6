/*
 * Keeps the chat-message notifications in the notifications table of AppDatabase. insert writes
 * every field of a ZNotification, get and getWithMsgId read rows back through fromCursor, and the
 * delete methods drop them. The unique msg_id is the key, so inserting again under the same msgId
 * replaces the row rather than adding one. insert and fromCursor must name the same columns, so a
 * field added to ZNotification needs a column in the schema and a line in both.
 */
package com.zalrebex.project.core.dataBase

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.project.core.dataaccess.AppDatabase
import com.zalrebex.project.core.dataaccess.bool
import com.zalrebex.project.core.dataaccess.long
import com.zalrebex.project.core.dataaccess.queryFirst
import com.zalrebex.project.core.dataaccess.queryList
import com.zalrebex.project.core.dataaccess.str

/** The chat-message notifications shown and not yet dismissed, one row per message (notifications table). */
object ZNotificationDao {

    /** Stores the notification; one with the same msgId (an edited message) is replaced. */
    fun insert(notification: ZNotification) {
        val values = ContentValues()
        values.put("msg_id", notification.msgId)
        values.put("msg", notification.msg)
        values.put("from_jid", notification.from)
        values.put("name", notification.name)
        values.put("conversation_id", notification.conversationId)
        values.put("time", notification.time)
        // Booleans go in as 0 or 1; bool reads any nonzero value back as true.
        values.put("is_group", notification.isGroup)
        values.put("is_hidden", notification.isHidden)
        values.put("is_edited", notification.isEdited)
        values.put("is_in_call", notification.isInCall)
        values.put("stealth_time", notification.stealthTime)
        values.put("stealth_mode_on", notification.isStealthModeOn)
        // Because msg_id is UNIQUE, CONFLICT_REPLACE deletes the old row and writes this one.
        // SQLite treats NULLs as distinct in a UNIQUE column, so notifications with a null msgId
        // never replace each other.
        AppDatabase.db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The chat's stored notifications, oldest first. */
    fun get(conversationId: String?): ArrayList<ZNotification> =
        AppDatabase.db.queryList("SELECT * FROM notifications WHERE conversation_id = ? ORDER BY time", arrayOf(conversationId), ::fromCursor)

    /**
     * msg_id is unique, so at most one row can match.
     */
    fun getWithMsgId(msgId: String?): ZNotification? =
        AppDatabase.db.queryFirst("SELECT * FROM notifications WHERE msg_id = ?", arrayOf(msgId), ::fromCursor)

    /** Removes the notification of the message with this msgId, or all of the chat with this id. */
    fun delete(msgId: String?) {
        // The numbered parameter ?1 binds the one argument to both columns, so a chat id removes
        // every row of that chat and a msgId removes that message's row.
        AppDatabase.db.delete("notifications", "msg_id = ?1 OR conversation_id = ?1", arrayOf(msgId))
    }

    fun deleteAll() {
        // No where clause, so every row goes.
        AppDatabase.db.delete("notifications", null, null)
    }

    /**
     * Maps the cursor's current row. NULL or missing text columns become "" for the non-null
     * fields, and NULL or missing numbers read as 0 or false.
     */
    private fun fromCursor(c: Cursor) = ZNotification().apply {
        msgId = c.str("msg_id")
        msg = c.str("msg")
        from = c.str("from_jid") ?: ""
        name = c.str("name") ?: ""
        conversationId = c.str("conversation_id") ?: ""
        time = c.long("time")
        isGroup = c.bool("is_group")
        isHidden = c.bool("is_hidden")
        isEdited = c.bool("is_edited")
        isInCall = c.bool("is_in_call")
        stealthTime = c.long("stealth_time")
        isStealthModeOn = c.bool("stealth_mode_on")
    }
}
