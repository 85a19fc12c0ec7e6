package com.zalrebex.project.core.fileWorker

import com.zalrebex.project.core.utils.Log

/**
 * Whether file transfers may run: they are held while a call rings or runs, so that the call has
 * the connection to itself, and go on when the last call ends or the connection comes back.
 */
object FileTransferManager {
    @Volatile
    var isLocked = false
        private set

    fun lockAllTransfers() {
        isLocked = true
    }

    fun unlockAllTransfers() {
        isLocked = false
    }

    /** The messaging connection came back. */
    fun connectionChanged() {
        Log.i("FileTransferManager", "connection changed, transfers " + if (isLocked) "held" else "free")
    }
}
