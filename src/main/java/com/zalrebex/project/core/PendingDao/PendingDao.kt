/*
 * Reads the pending table back as Pending objects, one per row, where the stored message_type is
 * an index into PendingMessageType.
 */
package com.zalrebex.project.core.PendingDao

import com.zalrebex.project.core.Pending.Pending
import com.zalrebex.project.core.Pending.PendingMessageType
import com.zalrebex.project.core.dataaccess.AppDatabase
import com.zalrebex.project.core.dataaccess.int
import com.zalrebex.project.core.dataaccess.queryList
import com.zalrebex.project.core.dataaccess.str

/** The delivery and seen reports waiting for the server's acknowledgement (pending table). */
object PendingDao {

    /**
     * A message_type outside the enum's range falls back to delivery rather than failing.
     */
    fun get(): List<Pending> = AppDatabase.db.queryList("SELECT * FROM pending", arrayOf()) { c ->
        Pending(c.str("message_id"), PendingMessageType.values().getOrElse(c.int("message_type")) { PendingMessageType.delivery })
    }
}
