package com.zalrebex.project.core.services.impl

import android.media.AudioManager
import android.media.ToneGenerator
import com.zalrebex.project.core.utils.Log

/** The app's own sounds: the ringback tone of an outgoing call while the other side rings. */
object SoundService {
    private var ringBackTone: ToneGenerator? = null

    @Synchronized
    fun startRingBackTone() {
        if (ringBackTone != null) return
        ringBackTone = try {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        } catch (e: RuntimeException) {
            Log.e("SoundService", "the ringback tone can't be played: " + e.message)
            null
        }
    }

    @Synchronized
    fun stopRingBackTone() {
        ringBackTone?.release()
        ringBackTone = null
    }
}
