package com.zalrebex.project.core.model.sms

/** A member who is recording a voice message in a chat, as a "recording" event names them. */
class RecordingObject(var from: String? = null, var email: String? = null)
