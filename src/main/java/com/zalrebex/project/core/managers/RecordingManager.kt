package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.RecordingObject

/** Who is recording a voice message now (from: the chat's jid), as the chats list shows it; none in this build's engine. */
object RecordingManager {
    var recordingObject: RecordingObject? = null
}
