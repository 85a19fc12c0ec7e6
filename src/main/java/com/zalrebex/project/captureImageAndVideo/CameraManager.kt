package com.zalrebex.project.captureImageAndVideo

/** The app's own camera: whether it is recording a video, which an incoming call must not interrupt. */
object CameraManager {
    @Volatile
    private var recording = false

    fun isRecording(): Boolean = recording

    fun setRecording(recording: Boolean) {
        this.recording = recording
    }
}
