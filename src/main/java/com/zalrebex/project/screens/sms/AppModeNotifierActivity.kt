package com.zalrebex.project.screens.sms

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * The base of screens that follow the appearance the user chose (light, dark or the system's):
 * each opens in the stored mode.
 */
open class AppModeNotifierActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.localNightMode = getAppMode()
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val APP_MODE = "APP_MODE"

        /** The chosen AppCompatDelegate night mode; the system's by default. */
        fun getAppMode(): Int = ZangiConfigurationService.getInt(APP_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        fun setAppMode(mode: Int) = ZangiConfigurationService.putInt(APP_MODE, mode, true)
    }
}
