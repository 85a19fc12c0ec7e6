package com.zalrebex.project.core.ZFramework

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.lang.ref.WeakReference

/** Who a ZAVPlayer reports to: its play position while it plays, and the end of the file. */
interface ZAVPlayerDelegate {
    fun audioPlayerDidFinishPlaying(player: ZAVPlayer, flag: Boolean)
    fun onPlayTimeChanged(time: Long)
}

/**
 * An audio file's player (the voice messages'), over Android's MediaPlayer: the file at url is
 * prepared at once (IOException when it can't be read). While it plays, the delegate hears the
 * position every TICK ms, and the end of the file (flag true).
 */
class ZAVPlayer @Throws(IOException::class) constructor(url: String) {
    var url: String = url
        private set
    var delegate: WeakReference<ZAVPlayerDelegate>? = null
    private var player = open(url)
    private val handler = Handler(Looper.getMainLooper())

    var isPlaying = false
        private set
    var isPause = false
        private set

    /** Where the last pause left the file, in ms; null when it was not paused. */
    var pausedTime: Int? = null
        private set

    val duration: Long
        get() = player.duration.toLong()

    var currentTime: Long
        get() = player.currentPosition.toLong()
        set(value) = player.seekTo(value.toInt())

    private val tick = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            delegate?.get()?.onPlayTimeChanged(currentTime)
            handler.postDelayed(this, TICK)
        }
    }

    @Throws(IOException::class)
    private fun open(path: String) = MediaPlayer().apply {
        try {
            setDataSource(path)
            prepare()
        } catch (e: Exception) {
            release()
            throw e
        }
        setOnCompletionListener {
            this@ZAVPlayer.stop()
            delegate?.get()?.audioPlayerDidFinishPlaying(this@ZAVPlayer, true)
        }
    }

    /** Plays from atTimeInMilliseconds (else from where it is). */
    fun play(atTimeInMilliseconds: Int? = null) {
        atTimeInMilliseconds?.let { player.seekTo(it) }
        player.start()
        isPlaying = true
        isPause = false
        pausedTime = null
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun pause() {
        if (!isPlaying) return
        player.pause()
        isPlaying = false
        isPause = true
        pausedTime = player.currentPosition
        handler.removeCallbacks(tick)
    }

    /** Stops and goes back to the start of the file. */
    fun stop() {
        handler.removeCallbacks(tick)
        if (isPlaying || isPause) {
            player.pause()
            player.seekTo(0)
        }
        isPlaying = false
        isPause = false
        pausedTime = null
    }

    /** The rate of playing: 1 normal, 1.5, 2. */
    fun changeSpeed(speedValue: Float) {
        player.playbackParams = PlaybackParams().setSpeed(speedValue)
        // Setting the rate starts a MediaPlayer that isn't playing.
        if (!isPlaying && player.isPlaying) player.pause()
    }

    /** Another file: the player stops and opens it. */
    @Throws(IOException::class)
    fun changeUrl(url: String) {
        val next = open(url)
        resset()
        this.url = url
        player = next
    }

    /** Stops and lets the file go. */
    fun resset() {
        stop()
        player.release()
    }

    companion object {
        const val TICK = 100L
    }
}
