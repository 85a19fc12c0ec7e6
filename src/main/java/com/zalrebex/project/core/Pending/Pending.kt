package com.zalrebex.project.core.Pending

/** A report about a message that is kept until the server acknowledges it. */
class Pending(var messageId: String? = null, var messageType: PendingMessageType = PendingMessageType.delivery)
