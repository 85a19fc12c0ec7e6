package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.ZangiMessage

/** The incoming media heard or seen in stealth mode, to be removed from the chat once done; by msgId. */
object StealthManager {
    private val queue = LinkedHashSet<String>()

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
}
