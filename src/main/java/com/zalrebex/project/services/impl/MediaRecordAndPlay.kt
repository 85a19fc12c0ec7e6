package com.zalrebex.project.services.impl

import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.VoiceManager

/**
 * The app's recorder and player of voice messages, as a call and the voice player see them: a call
 * stops what plays or records. Its own player plays nothing in this build (voice messages play
 * through MediaAutoPlayNextManager), so its state stays IDLE.
 */
class MediaRecordAndPlay {
    enum class MediaState { IDLE, IN_PLAY }

    private var state = MediaState.IDLE

    fun getMediaPlayState(): MediaState = state

    fun pauseMedia() {
        state = MediaState.IDLE
    }

    fun stopAllMedia() {
        pauseMedia()
        MediaAutoPlayNextManager.pause()
        VoiceManager.stopRecordAndPreparePlayer()
    }
}
