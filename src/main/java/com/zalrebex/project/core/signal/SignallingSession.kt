/*
 * Lists the states a signalling session's connection can be in.
 */
package com.zalrebex.project.core.signal

/** A signalling session's connection. */
object SignallingSession {
    enum class ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATED
    }
}
