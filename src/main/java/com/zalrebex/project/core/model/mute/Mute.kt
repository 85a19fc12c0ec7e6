package com.zalrebex.project.core.model.mute

/** A chat's mute setting: muted or not, and until when (0 means until unmuted). */
class Mute(
    var key: String? = null,
    var muteType: MuteType = MuteType.NOT_MUTED,
    var muteUntil: Long = 0
) {
    enum class MuteType {
        NOT_MUTED,
        MUTED
    }

    /** Muted now: MUTED and not yet past muteUntil. */
    val isMuted: Boolean
        get() = muteType == MuteType.MUTED && (muteUntil == 0L || muteUntil > System.currentTimeMillis())
}
