package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.sms.RecordingObject

/** Who is recording a voice message now (from: the chat's jid), as the chats list shows it; the engine's recording notices go to the open chat, not here. */
object RecordingManager {
    var recordingObject: RecordingObject? = null
}
