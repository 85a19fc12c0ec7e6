/*
 * Plays one voice message at a time through a single reused ZAVPlayer. prepare stores the message
 * id; play then builds or re-points the player at the path derived from that id and starts it.
 * Finish and time-change callbacks are passed to a weakly held delegate, so prepare must come
 * before play. resset stops and drops the player and id.
 */
package com.zalrebex.project.voice.managers

import com.zalrebex.project.core.ZFramework.ZAVPlayer
import com.zalrebex.project.core.ZFramework.ZAVPlayerDelegate
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.voice.delegates.VoicePlayManagerDelegate
import java.io.IOException
import java.lang.ref.WeakReference

class VoicePlayManager: ZAVPlayerDelegate {

    private var avPlayer: ZAVPlayer? = null
    private var playerId: String = ""

    var delegate: WeakReference<VoicePlayManagerDelegate>? = null

    /**
     * The player is reused by changing its URL. If creation throws, avPlayer stays null and play
     * does nothing; if changeUrl throws, the old player is kept.
     */
    private fun createPlayerIfNeeded() {
        try {
            if (avPlayer == null) {
                avPlayer = ZAVPlayer(audioUrl)
            } else {
                avPlayer?.changeUrl(audioUrl)
            }

        } catch (e: IOException) {
            Log.e(TAG, e.localizedMessage)
        }
    }

    override fun audioPlayerDidFinishPlaying(player: ZAVPlayer, flag: Boolean) {
        // The player is stopped before the delegate hears playFinish.
        avPlayer?.stop()
        delegate?.get()?.playFinish()
    }

    val audioUrl: String
        get() {
            var url = PathManager.getMessagePath(playerId, PathType.voice)
            // For example, a path ending "abc" becomes "abc.m4a"; one already ending ".m4a" is
            // unchanged.
            if (url.endsWith(".m4a").not()) {
                url += ".m4a"
            }
            return url
        }

    val currentTime: Long
        get() = avPlayer?.currentTime ?: 0

    /**
     * With no player yet, the duration is read from the file at audioUrl.
     */
    val fileDuration: Long
        get() = avPlayer?.let {
            it.duration
        } ?: audioUrl.run {
            ZFileManager.getFileDuration(this)
        }

    val pausedTime: Int?
        get() = avPlayer?.pausedTime

    val isPause: Boolean
        get() = avPlayer?.isPause ?: false

    val isPlaying: Boolean
        get() = avPlayer?.isPlaying ?: false

    override fun onPlayTimeChanged(time: Long) {
        delegate?.get()?.onPlayTimeChanged(time)
    }

    fun pause() {
        avPlayer?.pause()
    }

    fun play(pausedTime: Int? = null) {
        createPlayerIfNeeded()
        // Set on every play, so callbacks reach this instance even for a newly created player.
        avPlayer?.delegate = WeakReference(this)
        avPlayer?.play(pausedTime)
    }

    fun prepare(id: String) {
        playerId = id
    }

    fun resset() {
        stop()
        avPlayer = null
        playerId = ""
    }

    fun setCurrentTime(value: Long) {
        avPlayer?.currentTime = value
    }

    fun stop() {
        // stop acts only while the player reports playing, so a paused player is left as it is.
        if (avPlayer?.isPlaying == true) {
            avPlayer?.stop()
        }
    }

    companion object {
        private const val TAG = "VoicePlayManager"
    }
}
