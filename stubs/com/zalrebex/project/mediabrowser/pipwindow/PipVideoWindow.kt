package com.zalrebex.project.mediabrowser.pipwindow

import android.app.Activity
import com.zalrebex.project.core.model.sms.ZangiMessage

/**
 * Stand-in for the floating picture-in-picture video player (a video renderer, not rebuilt here):
 * it keeps the video it was asked to show until dismissed, and plays nothing.
 */
object PipVideoWindow {
    private var message: ZangiMessage? = null

    fun isVisible(): Boolean = message != null

    fun dismissAndDestroy() {
        message = null
    }

    fun show(message: ZangiMessage, duration: Long, muted: Boolean, activity: Activity, fromBrowser: Boolean) {
        this.message = message
    }
}
