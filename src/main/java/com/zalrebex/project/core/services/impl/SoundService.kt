/*
 * Plays the app's short chat sounds through one SoundPool and the ringback tone through a
 * ToneGenerator. Each init call loads its raw resource once and keeps the pool's sound id. The
 * matching start plays that id at once, or marks it pending while its load is still running so the
 * load-complete listener plays it. The loaded, loading and pending collections are shared with
 * that listener under the object's lock.
 */
package com.zalrebex.project.core.services.impl

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.Log

/**
 * The app's own sounds: the chat's (a message received, a file or voice message sent) and the
 * ringback tone of an outgoing call while the other side rings. A chat sound is loaded once; one
 * started before its loading ends plays when it ends.
 */
object SoundService {
    private val loaded = HashMap<Int, Int>()
    private val loading = HashSet<Int>()
    private val pending = HashSet<Int>()
    private var receiveSound = 0
    private var sendFileSound = 0
    private var ringBackTone: ToneGenerator? = null

    private val pool: SoundPool by lazy {
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()
        SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build().also {
            // The removals run under the object's lock, as load and start do. A sound plays here
            // only when it loaded without error (status 0) and a start came in while it was
            // loading.
            it.setOnLoadCompleteListener { pool, soundId, status ->
                if (status == 0 && synchronized(this) { loading.remove(soundId) && pending.remove(soundId) }) play(pool, soundId)
            }
        }
    }

    fun initReceiveMessageSound(rawId: Int) {
        receiveSound = load(rawId)
    }

    fun startReceiveMessageSound() {
        start(receiveSound)
    }

    fun initSendFileSound(rawId: Int) {
        sendFileSound = load(rawId)
    }

    fun startSendFileSound() {
        start(sendFileSound)
    }

    @Synchronized
    private fun load(rawId: Int): Int = loaded.getOrPut(rawId) { pool.load(MainApplication.mainContext, rawId, 1).also { loading.add(it) } }

    @Synchronized
    private fun start(soundId: Int) {
        // 0 is the id before the matching init call, so starting a sound that was never loaded
        // does nothing.
        if (soundId == 0) return
        if (soundId in loading) pending.add(soundId) else play(pool, soundId)
    }

    private fun play(pool: SoundPool, soundId: Int) {
        pool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    @Synchronized
    fun startRingBackTone() {
        // A second start while the tone plays keeps the first generator rather than stacking
        // another one.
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
