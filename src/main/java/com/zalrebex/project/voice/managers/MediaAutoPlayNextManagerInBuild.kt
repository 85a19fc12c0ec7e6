package com.zalrebex.project.voice.managers

/**
 * What the chat's list and the chats search ask of the voice player (MediaAutoPlayNextManager.kt,
 * the first commit's player, waits for the voice messages' recorder and player). This build plays
 * no voice message, so a deleted one, or a closed search, has nothing to stop. It goes when that
 * file comes into the build.
 */
object MediaAutoPlayNextManager {
    /** A voice message (playerId, its stored id dbId) is deleted: its playing stops. */
    fun whenDeleteMessageNeededCancelVoice(playerId: String, dbId: Long) {
    }

    /** The voice message playing (or paused) stops. */
    fun cancelVoice() {
    }
}
