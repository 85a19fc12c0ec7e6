package com.zalrebex.project.managers

import com.zalrebex.project.core.services.impl.StorageService

/** The notification settings: a chat's own ("NOTIFICATION" + its jid) and the app's defaults. */
object ConversationNotificationManager {

    /** The chat's setting, or null when the chat has none of its own. */
    fun getNotificationStatus(key: String): Boolean? = StorageService.getSetting(key)?.toBoolean()

    /** The app-wide setting (shown in the notification settings), or null when it was never set. */
    fun getDefaultNotificationStatus(key: String): Boolean? = StorageService.getSetting(key)?.toBoolean()
}
