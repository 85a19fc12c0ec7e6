package com.zalrebex.project.core.managers

/**
 * Stand-in for the native engine's audio of calls (the microphone's record and the playback
 * tracks), which this build's engine stand-in (core/wrapper/ProjectWrapperHolder) does not carry:
 * there are no tracks to release.
 */
object AudioRecordManager {
    fun releaseAudioTracks() {
    }
}
