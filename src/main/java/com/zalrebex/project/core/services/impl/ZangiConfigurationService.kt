package com.zalrebex.project.core.services.impl

import android.content.Context
import android.content.SharedPreferences
import com.zalrebex.project.MainApplication

/**
 * The app's configuration store: one key, one value, kept in the app's shared preferences. A put
 * with commit = true is written before it returns; otherwise it is written in the background. A
 * read always sees the last put.
 */
object ZangiConfigurationService {
    private const val PREFERENCES = "ZangiConfiguration"

    private val preferences: SharedPreferences
        get() = MainApplication.mainContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun save(commit: Boolean, edit: SharedPreferences.Editor.() -> Unit) {
        val editor = preferences.edit()
        editor.edit()
        if (commit) editor.commit() else editor.apply()
    }

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    @JvmOverloads
    fun putString(key: String, value: String?, commit: Boolean = false) = save(commit) { putString(key, value) }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    @JvmOverloads
    fun putBoolean(key: String, value: Boolean, commit: Boolean = false) = save(commit) { putBoolean(key, value) }

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    @JvmOverloads
    fun putInt(key: String, value: Int, commit: Boolean = false) = save(commit) { putInt(key, value) }

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    @JvmOverloads
    fun putLong(key: String, value: Long, commit: Boolean = false) = save(commit) { putLong(key, value) }

    fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    @JvmOverloads
    fun putFloat(key: String, value: Float, commit: Boolean = false) = save(commit) { putFloat(key, value) }
}
