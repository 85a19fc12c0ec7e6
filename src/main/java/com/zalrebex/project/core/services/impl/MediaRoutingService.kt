package com.zalrebex.project.core.services.impl

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log

/**
 * The sound of calls on this device: the audio mode a call needs, the ringtone of an incoming call
 * and the busy tone when the other side can't take a call. The call's own media is the engine's.
 */
object MediaRoutingService {
    private const val TAG = "MediaRoutingService"

    private var ringTone: MediaPlayer? = null
    private var busyTone: ToneGenerator? = null

    private val audioManager: AudioManager
        get() = MainApplication.mainContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** A call rings here: the ringtone's mode. */
    fun routIncoming(session: AVSession?) {
        audioManager.mode = AudioManager.MODE_RINGTONE
    }

    /** A call is placed or taken: the communication mode. */
    fun routOutgoing(session: AVSession?) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    /** No call any more. */
    fun routNormal() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /** Loads the ringtone (a raw resource), replacing the one loaded before. */
    @Synchronized
    fun initRingToneSound(rawId: Int) {
        stopRingTone()
        ringTone = try {
            MediaPlayer.create(MainApplication.mainContext, rawId)?.apply { isLooping = true }
        } catch (e: RuntimeException) {
            Log.e(TAG, "the ringtone can't be played: " + e.message)
            null
        }
    }

    @Synchronized
    fun startRingTone() {
        ringTone?.start()
    }

    @Synchronized
    fun stopRingTone() {
        ringTone?.release()
        ringTone = null
    }

    @Synchronized
    fun startBusyTone() {
        stopBusyTone()
        busyTone = try {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME).apply { startTone(ToneGenerator.TONE_SUP_BUSY, 3000) }
        } catch (e: RuntimeException) {
            Log.e(TAG, "the busy tone can't be played: " + e.message)
            null
        }
    }

    @Synchronized
    fun stopBusyTone() {
        busyTone?.release()
        busyTone = null
    }
}
