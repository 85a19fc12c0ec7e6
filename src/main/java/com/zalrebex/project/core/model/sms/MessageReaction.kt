package com.zalrebex.project.core.model.sms

/** One member's reaction to a message. */
class MessageReaction(var from: String? = null, var reaction: String? = null)
