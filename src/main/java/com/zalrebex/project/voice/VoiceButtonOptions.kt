package com.zalrebex.project.voice

import com.zalrebex.project.core.managers.OrientationManager

/** Where the recorder's controls sit. */
object VoiceButtonOptions {
    /** The trash toggle sits on the right: a right-to-left language (no left-hand setting exists here). */
    fun isLeftHandOrArabic(): Boolean = OrientationManager.isRtl()
}
