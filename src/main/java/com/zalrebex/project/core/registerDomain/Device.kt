package com.zalrebex.project.core.registerDomain

/** The device as it is registered with the app's server. */
data class Device(
    val deviceToken: String?,
    val deviceName: String?,
    val platformVersion: String?,
    val appVersion: String?,
    val engineVersion: String?,
    val osVersion: String?,
    val pushToken: String?,
    val language: String?,
    val platform: String?
)
