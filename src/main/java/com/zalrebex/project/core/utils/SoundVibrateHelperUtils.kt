package com.zalrebex.project.core.utils

import com.zalrebex.project.core.services.impl.StorageService

/** The sound, vibrate and notification settings, kept in StorageService's settings store. */
object SoundVibrateHelperUtils {

    /** Stores value ("true" or "false") under key. */
    fun setSettings(key: String, value: String) = StorageService.setSettings(key, value)

    /** The stored setting, or defaultValue when none is stored. */
    fun getSettings(key: String, defaultValue: Boolean): Boolean = StorageService.getBooleanSetting(key, defaultValue)
}
