package com.zalrebex.project.core.signal

/** A call's invite: where it stands. */
object ZangiInviteSession {
    enum class InviteState {
        NONE,
        INPROGRESS,
        INCALL,
        TERMINATED
    }
}
