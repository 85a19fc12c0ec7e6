package com.zalrebex.project.core.services.impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.registr.RegistrationInfo
import java.util.Locale

/**
 * What the app keeps apart from any one user: the countries (ISO code, calling code, name), read
 * from the countries.csv asset that ships with the app, and the registration info per user id,
 * kept in the common database.
 */
object CommonStorageServiceImpl {
    private const val COUNTRIES_FILE = "countries.csv"

    /** The countries by upper-case ISO code, read on first use. */
    private val countries: Map<String, Country> by lazy {
        MainApplication.mainContext.assets.open(COUNTRIES_FILE).bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() }.map { it.split(",", limit = 3) }
                .associate { (iso, code, title) -> iso to Country(iso, title, code.toInt()) }
        }
    }

    private val database by lazy { CommonDatabase(MainApplication.mainContext) }

    /** The country with this ISO code in any case, or null for an unknown or empty code. */
    fun getCountryByISO(iso: String?): Country? {
        if (iso.isNullOrEmpty()) return null
        return countries[iso.uppercase(Locale.ROOT)]
    }

    /** The registration info kept for userId, or null when none is kept. */
    fun getRegistrationInfoByUserId(userId: String?): RegistrationInfo? {
        userId ?: return null
        database.readableDatabase.rawQuery(
            "SELECT user_id, is_generated_password FROM registration_info WHERE user_id = ?", arrayOf(userId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return RegistrationInfo().apply {
                setUserId(cursor.getString(0))
                setIsGeneratedPassword(cursor.getInt(1))
            }
        }
    }

    /** Keeps info for its user id, replacing what was kept for it. */
    fun addOrUpdateRegistrationInfo(info: RegistrationInfo) {
        database.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO registration_info (user_id, is_generated_password) VALUES (?, ?)",
            arrayOf<Any?>(info.getUserId(), info.getIsGeneratedPassword())
        )
    }

    private class CommonDatabase(context: Context) : SQLiteOpenHelper(context, "common_storage.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE registration_info (user_id TEXT PRIMARY KEY, is_generated_password INTEGER NOT NULL DEFAULT 0)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
