package com.zalrebex.project.voice.delegates

/** Who a VoicePlayManager reports to. */
interface VoicePlayManagerDelegate {
    fun playFinish()
    fun onPlayTimeChanged(time: Long)
}
