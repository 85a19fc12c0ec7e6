package com.zalrebex.project.core.services.impl

import android.media.AudioAttributes
import android.media.SoundPool
import com.zalrebex.project.MainApplication

/**
 * The chat's sounds: a message received, a file or voice message sent. A sound is loaded once;
 * one started before its loading ends plays when it ends.
 */
object SoundService {
    private val loaded = HashMap<Int, Int>()
    private val loading = HashSet<Int>()
    private var receiveSound = 0
    private var sendFileSound = 0

    private val pool: SoundPool by lazy {
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()
        SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build().also {
            it.setOnLoadCompleteListener { pool, soundId, status ->
                if (status == 0 && synchronized(this) { loading.remove(soundId) }) play(pool, soundId)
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
        if (soundId != 0 && soundId !in loading) play(pool, soundId)
    }

    private fun play(pool: SoundPool, soundId: Int) {
        pool.play(soundId, 1f, 1f, 1, 0, 1f)
    }
}
