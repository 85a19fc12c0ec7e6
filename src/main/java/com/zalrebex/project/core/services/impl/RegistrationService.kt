package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfig
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder

/** The app's connection to its messaging (signaling) server: where it is and whether it is up. */
object RegistrationService {
    /** The setting that names the messaging server's host. */
    const val SIGNALING_HOST = "SIGNALING_HOST"

    /** True while the app is registered on the messaging server; the signaling side sets it. */
    @Volatile
    var isConnected: Boolean = false

    /** True while no screen of the app is shown; MainApplication keeps it. */
    @Volatile
    var onBackground: Boolean = true

    /** The server's clock less this device's, as the last registration measured it. */
    @Volatile
    var clientServerTimeDelta: Long = 0
        private set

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

    /** The engine's connection to the server is up; the registration follows on it. */
    fun tcpConnected() {
        Log.i("RegistrationService", "connected to " + getSignalingHost())
    }

    /** serverTime: the server's clock at the registration, taken at this moment. */
    fun calculateClientServerTimeDelta(serverTime: Long) {
        clientServerTimeDelta = serverTime - System.currentTimeMillis()
    }

    /** Registers again unless the engine's connection is open. */
    fun registerToServer() = start()

    fun wakeFromNetworkChange() = start()

    fun wakeFromPush() = start()
}
