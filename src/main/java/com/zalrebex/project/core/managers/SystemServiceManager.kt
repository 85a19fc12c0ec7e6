package com.zalrebex.project.core.managers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.content.res.Configuration
import android.os.Build
import android.os.PowerManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import java.util.Locale

/** The system services the app's screens ask. */
object SystemServiceManager {

    /** True while the device has a connected network. */
    val audioManager: AudioManager?
        get() = MainApplication.mainContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    fun isNetworkConnected(): Boolean = ZangiNetworkService.isOnline()

    /** A context whose resources speak language (or locale, when given). */
    fun setLocale(context: Context, language: String, locale: Locale?): Context? {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale ?: Locale(language))
        return context.createConfigurationContext(configuration)
    }

    fun getNotificationManager(): NotificationManager? =
        MainApplication.mainContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    /** Keeps the CPU awake for timeout ms, so that a notification posted from the background is delivered. */
    fun acquirePartialWakeLock(timeout: Long) {
        val power = MainApplication.mainContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dial:notification").acquire(timeout)
    }

    fun missedCallChanelIdGetAndCreate() = channel("missed_calls", R.string.calls_channel_missed, NotificationManager.IMPORTANCE_HIGH)

    /** A call that rings while the app is in the background: loud, with its full-screen screen. */
    fun inCallAppChanelIdBackgroundGetAndCreate() = channel("incoming_calls", R.string.calls_channel_incoming, NotificationManager.IMPORTANCE_HIGH)

    /** The call in progress: quiet and ongoing. */
    fun inCallAppChanelIdForGroundGetAndCreate() = channel("ongoing_calls", R.string.calls_channel_ongoing, NotificationManager.IMPORTANCE_LOW)

    fun voiceMediaPlayBackChannelIdGetAndCreate() = channel("voice_playback", R.string.calls_channel_voice, NotificationManager.IMPORTANCE_LOW)

    fun smsChanelIdGetAndCreate() = channel("messages", R.string.calls_channel_messages, NotificationManager.IMPORTANCE_HIGH)

    fun offLineSmsChanelIdGetAndCreate() = channel("offline_messages", R.string.calls_channel_offline_messages, NotificationManager.IMPORTANCE_DEFAULT)

    fun hiddenChatChannelIdGetAndCreate() = channel("hidden_chats", R.string.calls_channel_hidden_chats, NotificationManager.IMPORTANCE_HIGH)

    fun groupChanelIdGetAndCreate() = channel("group_messages", R.string.calls_channel_group_messages, NotificationManager.IMPORTANCE_HIGH)

    /** The notification channel id, created with its name and importance the first time it is asked for. */
    private fun channel(id: String, name: Int, importance: Int): String {
        val manager = getNotificationManager()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(NotificationChannel(id, MainApplication.mainContext.getString(name), importance))
        }
        return id
    }
}
