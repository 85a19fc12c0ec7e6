package com.zalrebex.project.core

/** Small helpers shared across the app. */
object Categories {

    /** A readable description of an error: its localized message, else its class and message. */
    fun getLocalizedDescription(error: Throwable): String = error.localizedMessage ?: error.toString()

    /** getLocalizedDescription as a property of the error. */
    val Throwable.localizedDescription: String
        @JvmName("localizedDescriptionOf") get() = getLocalizedDescription(this)
}
