package com.zalrebex.project.voice.managers

/**
 * The chat's voice recorder (its microphone). Recording comes with the voice messages' recorder,
 * which this build does not have yet, so it is never recording here.
 */
object VoiceManager {
    private var recording = false

    fun isRecording(): Boolean = recording

    /** Stops a recording under way and keeps it to be listened to before it is sent. */
    fun stopRecordAndPreparePlayer() {
        recording = false
    }
}
