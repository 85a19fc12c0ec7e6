package com.zalrebex.project.core.events

/** A call event as the call's screens show it. */
enum class ZangiUIEventTypes {
    INCOMING,
    OUTGOING,
    RINGING,
    RESULT_CALL,
    AUDIO,
    BUSY,
    NOCREDIT,
    UNAVAILABLE,
    TERMINATED,
    FAILED,
    CLOSE_ANSWERING_INCOMING,
    CLOSE_CALL_RESULT,
    NO_AUDIO,
    REQUEST_TIME_OUT,
    OTHER
}
