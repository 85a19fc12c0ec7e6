package com.zalrebex.project.core

/** Small helpers shared across the app. */
object Categories {

    /** A readable description of an error: its localized message, else its class and message. */
    fun getLocalizedDescription(error: Throwable): String = error.localizedMessage ?: error.toString()

    /** A time in ms as minutes and seconds: 65000 -> "1:05". */
    fun getMinuteSecond(time: Long): String {
        val seconds = time / 1000
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    /** getLocalizedDescription as a property of the error. */
    val Throwable.localizedDescription: String
        @JvmName("localizedDescriptionOf") get() = getLocalizedDescription(this)
}
