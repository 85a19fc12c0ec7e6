package com.zalrebex.project.core.Pending

/** What a pending entry waits to send: a delivery or a seen report. */
enum class PendingMessageType {
    delivery,
    seen
}
