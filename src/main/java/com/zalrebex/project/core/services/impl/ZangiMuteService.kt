package com.zalrebex.project.core.services.impl

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.RepeatingTimer

/**
 * The chats' mute settings, kept on the device: one entry per conversation key (its jid) holding
 * the time the mute ends, 0 for a mute until unmuted. A conversation without an entry is not muted.
 */
class ZangiMuteService private constructor() {

    private val preferences: SharedPreferences
        get() = MainApplication.mainContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private var muteCheckTimer: RepeatingTimer? = null

    /** The conversation's mute entry, or null when it was never muted or has been unmuted. */
    fun getMute(key: String?): Mute? {
        if (key == null || !preferences.contains(key)) return null
        return Mute(key, Mute.MuteType.MUTED, preferences.getLong(key, 0L))
    }

    /** MUTED while the mute lasts, NOT_MUTED once it has run out, null without an entry. */
    fun getMutedType(key: String?): Mute.MuteType? {
        val mute = getMute(key) ?: return null
        return if (mute.isMuted) Mute.MuteType.MUTED else Mute.MuteType.NOT_MUTED
    }

    /** Mutes the conversation until muteUntil (0: until unmuted), or unmutes it for NOT_MUTED. */
    @JvmOverloads
    fun setMute(key: String, muteType: Mute.MuteType, muteUntil: Long = 0L) {
        val editor = preferences.edit()
        if (muteType == Mute.MuteType.MUTED) editor.putLong(key, muteUntil) else editor.remove(key)
        editor.commit()
    }

    /**
     * While the chat list shows, checks every MUTE_CHECK_INTERVAL ms for mutes that have run out:
     * each is removed and MUTE_CHANGED is posted for its conversation.
     */
    fun startMuteCheckTimer() {
        if (muteCheckTimer != null) return
        muteCheckTimer = RepeatingTimer(MUTE_CHECK_INTERVAL).also {
            it.setEventHandler { removeExpiredMutes() }
            it.resume()
        }
    }

    fun stopMuteCheckTimer() {
        muteCheckTimer?.stop()
        muteCheckTimer = null
    }

    /** Removes the mutes that have run out and tells the chat list about each. */
    private fun removeExpiredMutes() {
        for (key in preferences.all.keys) {
            if (getMute(key)?.isMuted == false) {
                setMute(key, Mute.MuteType.NOT_MUTED)
                NotificationCenter.postNotificationName(
                    NotificationCenter.NotificationType.MUTE_CHANGED,
                    Intent().putExtra("com.zalrebex.dial.c_jid", key)
                )
            }
        }
    }

    companion object {
        private const val PREFERENCES = "ZangiMute"
        private const val MUTE_CHECK_INTERVAL = 30_000L
        private val instance = ZangiMuteService()

        @JvmStatic
        fun getInstance(): ZangiMuteService = instance
    }
}
