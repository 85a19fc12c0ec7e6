package com.zalrebex.project.core.managers

import android.content.Context
import android.content.res.Configuration
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import java.util.Locale

/** The system services the app's screens ask. */
object SystemServiceManager {

    /** True while the device has a connected network. */
    fun isNetworkConnected(): Boolean = ZangiNetworkService.isOnline()

    /** A context whose resources speak language (or locale, when given). */
    fun setLocale(context: Context, language: String, locale: Locale?): Context? {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale ?: Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
