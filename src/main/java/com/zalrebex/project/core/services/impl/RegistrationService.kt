package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfig
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder

/** The app's connection to its messaging (signaling) server: where it is and whether it is up. */
object RegistrationService {
    /** The setting that names the messaging server's host. */
    const val SIGNALING_HOST = "SIGNALING_HOST"

    /** True while the app is registered on the messaging server; the signaling side sets it. */
    @Volatile
    var isConnected: Boolean = false

    /** True while the app is in the background (none of its activities started). */
    @Volatile
    var onBackground: Boolean = false

    init {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.BECOME_BACKGROUND) { onBackground = true }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.BECOME_FOREGROUND) { onBackground = false }
    }

    /** The messaging server's host: the SIGNALING_HOST setting, else the app's configured host. */
    fun getSignalingHost(): String =
        ZangiConfigurationService.getString(SIGNALING_HOST, null).takeUnless { it.isNullOrEmpty() } ?: UrlConfig.hostName

    /** Has the engine register the signed-in user on the messaging server; nothing before sign-in. */
    fun start() {
        val number = AppUserManager.userNumber
        val token = AppUserManager.accessToken
        if (number.isNullOrEmpty() || token.isNullOrEmpty()) return
        ProjectWrapperHolder.register(getSignalingHost(), number, token)
    }

    /** Leaves the messaging server. */
    fun stop() {
        ProjectWrapperHolder.unregister()
        isConnected = false
    }

    /** The engine registered the user. */
    fun connected() {
        isConnected = true
    }

    /** The engine lost or was refused the registration. */
    fun failed() {
        isConnected = false
    }
}
