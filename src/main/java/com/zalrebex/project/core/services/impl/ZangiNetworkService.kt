package com.zalrebex.project.core.services.impl

import android.content.Context
import android.net.ConnectivityManager
import com.zalrebex.project.MainApplication
import java.net.Inet4Address
import java.net.NetworkInterface

/** The device's connection as the app sees it: online or not, over what, at which address. */
object ZangiNetworkService {

    private val connectivity: ConnectivityManager?
        get() = MainApplication.mainContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    /** True while the active network is connected. */
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = connectivity?.activeNetworkInfo?.isConnected == true

    /** The active network's ConnectivityManager.TYPE_* value, or -1 with no network. */
    @Suppress("DEPRECATION")
    fun getActiveNetworkType(): Int = connectivity?.activeNetworkInfo?.type ?: -1

    /** The device's IPv4 address on its first interface that is up and not loopback, or "". */
    fun getLastIpAddress(): CharSequence {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
