package com.zalrebex.project.core.utils

/**
 * The ids of the latest calls and how each stands, so that a call announced twice (by the
 * signalling connection and by a push) or again after it ended is not taken as a new call.
 */
object CallIdStacks {
    private const val MAX_CALLS = 50

    enum class CallIdStacksStatusType {
        IN_CALL,
        CALL_FINISHED
    }

    private val calls = object : LinkedHashMap<String, CallIdStacksStatusType>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CallIdStacksStatusType>?) = size > MAX_CALLS
    }

    /** Keeps the call's status; a known call takes the new one. */
    @Synchronized
    fun addCallId(callId: String?, status: CallIdStacksStatusType) {
        if (callId != null) calls[callId] = status
    }

    /** The call is one of the latest. */
    @Synchronized
    fun checkCallId(callId: String?): Boolean = calls.containsKey(callId)

    @Synchronized
    fun checkStatus(callId: String?, status: CallIdStacksStatusType): Boolean = calls[callId] == status
}
