package com.zalrebex.project.core.wrapper

/** The engine's call statistics (stand-in: no media passes through it, see ProjectWrapperHolder). */
object ProjectWrapper {

    /** Bytes the last call's media took: none without media. */
    fun getLastCallTrafficBytes(): Long = 0L
}
