/*
 * Gathers the device fields the register page sends. The fields stay null until initData copies
 * them from RegistrationData().getDevice() and sets language from its argument.
 */
package com.zalrebex.project.screens.register

import kotlinx.coroutines.runBlocking

/** This device as the register page sends it: RegistrationData's device, in the language the page gives. */
class DeviceData {
    var deviceToken: String? = null
    var deviceName: String? = null
    var platformVersion: String? = null
    var appVersion: String? = null
    var engineVersion: String? = null
    var language: String? = null
    var platform: String? = null
    var pushToken: String? = null

    fun initData(language: String) {
        // runBlocking holds the calling thread until getDevice returns, so initData finishes only
        // once every field is filled.
        val device = runBlocking { RegistrationData().getDevice() }
        deviceToken = device.deviceToken
        deviceName = device.deviceName
        platformVersion = device.platformVersion
        appVersion = device.appVersion
        engineVersion = device.engineVersion
        platform = device.platform
        pushToken = device.pushToken
        this.language = language
    }
}
