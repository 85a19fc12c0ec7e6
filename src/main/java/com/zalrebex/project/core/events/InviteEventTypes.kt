package com.zalrebex.project.core.events

/** What happened to a call, as the signalling service tells the app's screens. */
enum class InviteEventTypes {
    INCOMING,
    OUTGOING,
    RINGING,
    RESULT_CALL,
    INFO,
    AUDIO,
    LOCAL_HOLD_OK,
    LOCAL_RESUME_OK,
    REMOTE_HOLD,
    REMOTE_RESUME,
    BUSY,
    NOCREDIT,
    UNAVAILABLE,
    TERMINATED,
    INCOMPLETEADDRESS,
    SERVER_FAILURE,
    FAILED,
    CALL_FAILED,
    CLOSE_ANSWERING,
    CLOSE_CALL_RESULT,
    NO_AUDIO,
    REQUEST_TIME_OUT,
    NOT_FOUND,
    OFF_NET_OUT_CALL_IS_BLOCKED,
    OTHER
}
