package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfig

/** The app's connection to its messaging (signaling) server: where it is and whether it is up. */
object RegistrationService {
    /** The setting that names the messaging server's host. */
    const val SIGNALING_HOST = "SIGNALING_HOST"

    /** True while the app is registered on the messaging server; the signaling side sets it. */
    var isConnected: Boolean = false

    /** The messaging server's host: the SIGNALING_HOST setting, else the app's configured host. */
    fun getSignalingHost(): String =
        ZangiConfigurationService.getString(SIGNALING_HOST, null).takeUnless { it.isNullOrEmpty() } ?: UrlConfig.hostName
}
