package com.zalrebex.project.voice.managers

import android.media.MediaRecorder
import android.os.SystemClock
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.voice.animations.VoiceCloseAnimation
import com.zalrebex.project.voice.animations.VoiceOpenAnimation
import com.zalrebex.project.voice.animations.VoiceStartLockStateAnimation
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * The chat's voice recorder (the microphone, over Android's MediaRecorder): a recording is kept
 * as the voice file of its message id (PathManager's voice path, ".m4a"), where the player finds
 * an outgoing voice.
 */
object VoiceManager {
    var state = VoiceManagerState.none
        private set

    /** The message id the recording is kept for. */
    var recordId: String? = null
        private set

    /** Sent as a one-time voice (the "listen once" toggle). */
    var isOneTime = false

    private val openAnimation = VoiceOpenAnimation()
    private val lockAnimation = VoiceStartLockStateAnimation()
    private val closeAnimation = VoiceCloseAnimation()

    /** The recorder's views (the open chat's), which the recording's animations move. */
    var uiDelegate: WeakReference<VoiceRecordViewUIDelegate>? = null
        set(value) {
            field = value
            openAnimation.delegate = value
            lockAnimation.delegate = value
            closeAnimation.delegate = value
        }

    private var recorder: MediaRecorder? = null
    private var startTime = 0L

    /** The recording's length so far (or in all, once stopped), in ms. */
    var duration = 0L
        private set

    /** How long the recording under way has run, in ms. */
    val currentDuration: Long
        get() = if (isRecording()) SystemClock.elapsedRealtime() - startTime else duration

    fun isRecording(): Boolean = state == VoiceManagerState.recording || state == VoiceManagerState.locked

    fun file(id: String?): File = File(PathManager.getMessagePath(id, PathType.voice) + ".m4a")

    /** Starts recording the voice of message id; false when the microphone can't be had. */
    fun startRecord(id: String): Boolean {
        if (isRecording()) return false
        MediaAutoPlayNextManager.pause()
        val file = file(id)
        file.parentFile?.mkdirs()
        val recorder = MediaRecorder(MainApplication.mainContext)
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: IOException) {
            Log.e("VoiceManager", e.message)
            recorder.release()
            return false
        } catch (e: RuntimeException) {
            Log.e("VoiceManager", e.message)
            recorder.release()
            return false
        }
        this.recorder = recorder
        recordId = id
        isOneTime = false
        startTime = SystemClock.elapsedRealtime()
        state = VoiceManagerState.recording
        openAnimation.startVoiceRecordAnimation { }
        return true
    }

    /** The mic is let go of: recording goes on until stopped or cancelled. */
    fun lock() {
        if (state != VoiceManagerState.recording) return
        state = VoiceManagerState.locked
        lockAnimation.startLockAnimation()
    }

    /** Stops a recording under way and keeps it to be sent (or cancelled). */
    fun stopRecordAndPreparePlayer() {
        if (!isRecording()) return
        duration = SystemClock.elapsedRealtime() - startTime
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            // Stopped at once: nothing was recorded.
            duration = 0
        }
        recorder?.release()
        recorder = null
        state = VoiceManagerState.recorded
    }

    /** The recording is dropped: nothing is kept. */
    fun cancel() {
        stopRecordAndPreparePlayer()
        file(recordId).delete()
        reset()
    }

    /** The kept recording was taken (sent): the recorder is free again. */
    fun reset() {
        state = VoiceManagerState.none
        recordId = null
        closeAnimation.stopVoiceRecordAnimation()
    }
}
