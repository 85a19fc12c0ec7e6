package com.zalrebex.project.services.impl

/**
 * The app's recorder and player of voice messages, as a call sees them: a call stops what plays or
 * records. The voice messages' recorder and player are not in this build yet, so nothing plays.
 */
class MediaRecordAndPlay {
    fun stopAllMedia() {
    }
}
