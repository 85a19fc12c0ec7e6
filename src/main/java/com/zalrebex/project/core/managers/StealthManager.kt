package com.zalrebex.project.core.managers

/** The incoming media heard or seen in stealth mode, to be removed from the chat once done; by msgId. */
object StealthManager {
    private val queue = LinkedHashSet<String>()

    /** The message leaves the queue (it was deleted). */
    @Synchronized
    fun removeFromQueue(msgId: String?) {
        queue.remove(msgId)
    }
}
