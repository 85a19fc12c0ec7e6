package com.zalrebex.project.core.managers

import android.os.Build

/** Facts about the device the app runs on. */
object DeviceManager {

    /** The maker, model and Android SDK level, for example "Google Pixel 7 SDK 34". */
    fun getModelSDKString(): String = "${Build.MANUFACTURER} ${Build.MODEL} SDK ${Build.VERSION.SDK_INT}"

    /** A Huawei device (its own push service instead of Google's). */
    fun isHuawei(): Boolean = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)
}
