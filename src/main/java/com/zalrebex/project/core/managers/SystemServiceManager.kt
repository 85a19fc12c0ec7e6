package com.zalrebex.project.core.managers

import com.zalrebex.project.core.services.impl.ZangiNetworkService

/** The system services the app's screens ask. */
object SystemServiceManager {

    /** True while the device has a connected network. */
    fun isNetworkConnected(): Boolean = ZangiNetworkService.isOnline()
}
