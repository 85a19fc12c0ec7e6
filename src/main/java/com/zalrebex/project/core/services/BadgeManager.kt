package com.zalrebex.project.core.services

import android.app.Notification
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/** The app's badge counts: unread chat messages and missed calls not yet looked at. */
object BadgeManager {
    private const val MISSED_CALLS_COUNT = "MISSED_CALLS_COUNT"

    /** Missed calls since the call history was last opened or called from; kept across restarts. */
    var missedCallsCount: Int
        get() = ZangiConfigurationService.getInt(MISSED_CALLS_COUNT, 0)
        set(value) = ZangiConfigurationService.putInt(MISSED_CALLS_COUNT, value)

    /**
     * Counts the unread incoming messages of all chats and, when a notification is given, puts the
     * count on it as the number the launcher's badge shows. Returns the count.
     */
    @JvmOverloads
    fun calculateMessageBadges(notification: Notification? = null): Int {
        val count = MessageDao.countUnread()
        notification?.number = count
        return count
    }
}
