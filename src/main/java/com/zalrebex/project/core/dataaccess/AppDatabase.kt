/*
 * Opens and holds the app's single SQLite database and gives the DAOs small helpers over it. db
 * builds a SQLiteOpenHelper on first use, which creates every table from SCHEMA when the file is
 * new. It builds the helper again whenever MainApplication.mainContext is a different object.
 * transaction wraps a block in begin and commit. The query and Cursor extensions map rows to
 * objects, reading missing or NULL columns as null or 0, so DAO mappers need no index checks.
 */
package com.zalrebex.project.core.dataaccess

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.project.MainApplication

/**
 * The app's one SQLite database: chats, messages, contacts, call history, groups, settings and
 * notifications. The helper is made for the app's context and made again when that changes.
 */
object AppDatabase {
    /**
     * The file name and schema version given to SQLiteOpenHelper; for a file that already exists,
     * raising VERSION makes the helper call onUpgrade instead of onCreate.
     */
    private const val NAME = "zalrebex.db"
    private const val VERSION = 1

    /**
     * The helper and the context it was built for; they are read and replaced only inside the
     * synchronized getter.
     */
    private var helper: Helper? = null
    private var context: Context? = null

    val db: SQLiteDatabase
        /**
         * Synchronized so two threads cannot each build a helper at once.
         */
        @Synchronized get() {
            val appContext = MainApplication.mainContext
            // Compared by identity: an equal but different context object still closes the old
            // helper and its open database, then opens a new one.
            if (helper == null || context !== appContext) {
                helper?.close()
                helper = Helper(appContext)
                context = appContext
            }
            // Not null here, since the branch above assigns it; writableDatabase opens, and on
            // first run creates, the file, then returns the same open database on later calls.
            return helper!!.writableDatabase
        }

    /** Runs block in one transaction. */
    fun <T> transaction(block: SQLiteDatabase.() -> T): T {
        // SQLite transactions belong to the calling thread, so block must do its work on this
        // thread.
        val database = db
        database.beginTransaction()
        try {
            val result = database.block()
            // Reached only when block returns; if it throws, endTransaction rolls everything back
            // and the exception goes on to the caller. A transaction begun inside block joins this
            // one.
            database.setTransactionSuccessful()
            return result
        } finally {
            // Runs on both paths, so the transaction never stays open after this call.
            database.endTransaction()
        }
    }

    /**
     * onCreate runs only when the database file is first created.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // Runs the statements in list order; SQLiteOpenHelper calls onCreate inside a
            // transaction, so one failing statement leaves no partial schema.
            SCHEMA.forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Column names here are the ones the DAOs' ContentValues and cursor mappers use; a rename must
     * be made in both places.
     */
    private val SCHEMA = listOf(
        """CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT,
            conversation_jid TEXT NOT NULL UNIQUE, conversation_id TEXT, name TEXT, display_number TEXT,
            display_email TEXT, e164_number TEXT, is_group INTEGER DEFAULT 0, personal INTEGER DEFAULT 0,
            kicked INTEGER DEFAULT 0, system_message INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0,
            pinned_date INTEGER DEFAULT 0, last_update_date INTEGER DEFAULT 0, last_msg_id TEXT,
            last_message TEXT, last_reaction_id TEXT, incomplete_text TEXT, background_path TEXT, call_id TEXT)""",
        "CREATE TABLE hidden_conversations (conversation_jid TEXT PRIMARY KEY)",
        """CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT UNIQUE, msg TEXT,
            chat TEXT, to_jid TEXT, from_jid TEXT, email TEXT, incoming INTEGER DEFAULT 0,
            is_group INTEGER DEFAULT 0, time INTEGER DEFAULT 0, message_type INTEGER DEFAULT 0,
            status INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, media_seen INTEGER DEFAULT 0,
            hidden INTEGER DEFAULT 0, rel TEXT, msg_info TEXT, extra TEXT, ext TEXT, file_path TEXT, file_url TEXT,
            thumb_path TEXT, one_time_media INTEGER DEFAULT 0, outgoing_sms INTEGER DEFAULT 0,
            pinned_type INTEGER DEFAULT 0, pinned_time INTEGER DEFAULT 0, image_url TEXT, title TEXT,
            description TEXT, cannonical_url TEXT, video_url INTEGER DEFAULT 0,
            youtube_video_url INTEGER DEFAULT 0, aspect_ratio REAL)""",
        "CREATE INDEX messages_chat ON messages (chat, time)",
        """CREATE TABLE message_reactions (msg_id TEXT NOT NULL, from_jid TEXT NOT NULL, reaction TEXT NOT NULL,
            PRIMARY KEY (msg_id, from_jid))""",
        """CREATE TABLE message_info (msg_id TEXT PRIMARY KEY, has_smile INTEGER, has_link INTEGER,
            width REAL, l_width REAL)""",
        """CREATE TABLE message_status_info (msg_id TEXT NOT NULL, number TEXT NOT NULL,
            status INTEGER NOT NULL, time INTEGER DEFAULT 0, PRIMARY KEY (msg_id, number, status))""",
        """CREATE TABLE contacts (identifire TEXT PRIMARY KEY, name TEXT, first_name TEXT, last_name TEXT,
            display_number TEXT, pp_uri_suffix TEXT, avatar_uri TEXT, is_me INTEGER DEFAULT 0)""",
        """CREATE TABLE contact_numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, full_number TEXT,
            e164_number TEXT, email TEXT, zangi INTEGER DEFAULT 0, premium INTEGER DEFAULT 0,
            online_status TEXT, sync TEXT)""",
        "CREATE INDEX contact_numbers_full ON contact_numbers (full_number)",
        """CREATE TABLE contact_number_owners (contact_identifire TEXT NOT NULL, number_id INTEGER NOT NULL,
            PRIMARY KEY (contact_identifire, number_id))""",
        """CREATE TABLE chat_groups (filed_uid TEXT PRIMARY KEY, filed_name TEXT, deleted INTEGER DEFAULT 0,
            admin_state INTEGER DEFAULT 0, group_call_id TEXT, recent_id INTEGER DEFAULT 0, me_jid TEXT,
            me_role INTEGER)""",
        """CREATE TABLE group_members (group_uid TEXT NOT NULL, member_jid TEXT NOT NULL,
            member_type INTEGER DEFAULT 0, PRIMARY KEY (group_uid, member_jid))""",
        """CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, call_id TEXT, alias_number TEXT,
            display_number TEXT, e164_number TEXT, email TEXT, start_time INTEGER DEFAULT 0,
            end_time INTEGER DEFAULT 0, status INTEGER, call_traffic_bytes INTEGER DEFAULT 0,
            balance_currency TEXT, balance_amount TEXT, network_id INTEGER DEFAULT 0, network_call_name TEXT,
            back_termination INTEGER DEFAULT 0, conference_call INTEGER DEFAULT 0, group_filed_uid TEXT)""",
        "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)",
        """CREATE TABLE notifications (msg_id TEXT UNIQUE, msg TEXT, from_jid TEXT, name TEXT,
            conversation_id TEXT, time INTEGER DEFAULT 0, is_group INTEGER DEFAULT 0,
            is_hidden INTEGER DEFAULT 0, is_edited INTEGER DEFAULT 0, is_in_call INTEGER DEFAULT 0,
            stealth_time INTEGER DEFAULT 0, stealth_mode_on INTEGER DEFAULT 0)""",
        "CREATE TABLE pending (message_id TEXT, message_type INTEGER)"
    )
}

/** Each row of the query, mapped; the cursor is closed after. */
internal inline fun <T> SQLiteDatabase.queryList(sql: String, args: Array<String?>, map: (Cursor) -> T): ArrayList<T> {
    // Empty, not null, when the query returns no rows.
    val result = ArrayList<T>()
    // use closes the cursor even if map throws.
    rawQuery(sql, args).use { cursor ->
        while (cursor.moveToNext()) {
            result.add(map(cursor))
        }
    }
    return result
}

/** The first row of the query, mapped, or null when it has none. */
internal inline fun <T> SQLiteDatabase.queryFirst(sql: String, args: Array<String?>, map: (Cursor) -> T): T? =
    rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) map(cursor) else null }

/** Updates the rows that match where; inserts values when none does. Returns the row id or -1 on update. */
internal fun SQLiteDatabase.upsert(table: String, values: ContentValues, where: String, args: Array<String?>): Long =
    if (update(table, values, where, args) > 0) -1 else insert(table, null, values)

/**
 * getColumnIndex returns -1 when the query has no such column, so a missing column reads as null
 * rather than throwing.
 */
internal fun Cursor.str(column: String): String? = getColumnIndex(column).let { if (it < 0 || isNull(it)) null else getString(it) }

/**
 * Same rule as str: a missing or NULL column reads as 0.
 */
internal fun Cursor.long(column: String): Long = getColumnIndex(column).let { if (it < 0 || isNull(it)) 0L else getLong(it) }

/**
 * Reads through long, so a missing or NULL column gives 0; values past the Int range keep only
 * their low 32 bits.
 */
internal fun Cursor.int(column: String): Int = long(column).toInt()

/**
 * Any nonzero value is true; a missing or NULL column is false.
 */
internal fun Cursor.bool(column: String): Boolean = long(column) != 0L

/** The text as a LIKE pattern that finds it anywhere, with % and _ taken literally (ESCAPE '\'). */
internal fun likeAnywhere(text: String?): String =
    "%" + (text ?: "").replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
