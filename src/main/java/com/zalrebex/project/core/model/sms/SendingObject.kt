package com.zalrebex.project.core.model.sms

/** A member who is sending a file in a chat, as a "sending" event names them. */
class SendingObject(var from: String? = null, var email: String? = null)
