package com.zalrebex.project.core.services.impl

/**
 * The messaging side of the user's privacy settings. The packets themselves go to the messaging
 * server through the engine, which this build does not reach: the settings are kept by the
 * screens in StorageService and nothing is sent from here yet.
 */
object MessagingService {

    /** Tells the messaging server whether others may see the user online (SHOW_ONLINE_STATUS); needs the server. */
    fun sendShowOnlineStatus() {
    }

    /** Drops what was sent about seen receipts so the next message reads SHOW_SEEN again; needs the server. */
    fun ressetSeenOnBool() {
    }
}
