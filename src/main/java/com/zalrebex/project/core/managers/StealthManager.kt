package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService

/**
 * A chat's stealth mode (its own setting, "STEALTH_MODE" + its jid) and the incoming media heard
 * or seen, to be removed from a stealth chat once done; by msgId.
 */
object StealthManager {
    private const val STEALTH_MODE = "STEALTH_MODE"
    private val queue = LinkedHashSet<String>()

    fun isStealthModeOn(jid: String?): Boolean = jid != null && StorageService.getBooleanSetting(STEALTH_MODE + jid, false)

    fun setStealthMode(jid: String?, on: Boolean) {
        jid ?: return
        StorageService.setSettings(STEALTH_MODE + jid, on.toString())
    }

    /** An incoming voice, video or picture was heard or seen. */
    @Synchronized
    fun addMsgToStealthQueue(message: ZangiMessage?) {
        message?.msgId?.let { queue.add(it) }
    }

    /** The message leaves the queue (it was deleted). */
    @Synchronized
    fun removeFromQueue(msgId: String?) {
        queue.remove(msgId)
    }

    /** The msgIds queued now. */
    @Synchronized
    fun queued(): List<String> = queue.toList()
}
