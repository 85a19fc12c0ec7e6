package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThread
import java.io.IOException

/** The messaging side of the user's privacy settings. */
object MessagingService {

    /** In the background: tells the server whether others may see the user online (SHOW_ONLINE_STATUS, on by default). */
    fun sendShowOnlineStatus() {
        val show = StorageService.getBooleanSetting("SHOW_ONLINE_STATUS", true)
        asyncThread {
            try {
                ZangiHTTPServices.getInstance().setUserSettings("SHOW_ONLINE_STATUS", show.toString(), false)
            } catch (e: IOException) {
                Log.e("MessagingService", "the online status was not sent: " + e.message)
            }
        }
    }

    /** Drops what was sent about seen receipts so the next message reads SHOW_SEEN again; no seen receipt is sent from here yet. */
    fun ressetSeenOnBool() {
    }
}
