package com.zalrebex.project.voice

/** What the voice player's events carry: the voice (msgId), where it plays, whether its row is to be redrawn on pause. */
data class MediaAutoPlayNextModel(
    val msgId: String?,
    val currentTime: Long? = null,
    val isNeedUpdateVoiceItemFromPause: Boolean = false
)
