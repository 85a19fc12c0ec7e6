package com.zalrebex.project.core.utils

/** A view that shows the sending of the app's log: under way, then done or failed. */
interface ILogView {
    fun onLogSendStarted()
    fun onLogSendFinished(success: Boolean)
}
