package com.zalrebex.project.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The chat lists' time format, made once for the app's language. A format keeps the time zone it
 * was made in, so resetFastDate makes it again after the time changes.
 */
object FastDataTimeUtils {
    private var timeFormat: DateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun resetFastDate(locale: Locale) {
        timeFormat = SimpleDateFormat("HH:mm", locale)
    }
}
