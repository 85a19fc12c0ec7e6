package com.zalrebex.project.core.events

import com.zalrebex.project.core.media.ZangiMediaType

/** A call event of the call sessionId: its type, the call's media and a phrase for the log. */
class InviteEventArgs(val sessionId: String?, val eventType: InviteEventTypes, val mediaType: ZangiMediaType?, val phrase: String?)
