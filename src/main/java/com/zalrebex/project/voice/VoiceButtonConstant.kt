package com.zalrebex.project.voice

import com.zalrebex.project.core.getDp

/** Sizes of the voice panels. */
object VoiceButtonConstant {
    /** Between the voice panel's labels and its buttons. */
    val DURATION_LABLE_LEFT_MARGINE = getDp(8)

    /** Between the recorder's lock and the bar's top, once the lock has risen. */
    val LOCK_IMAGE_BOTTOM_MARGINE = getDp(12f)

    /** The width of the locked recorder's cancel button. */
    val CANCEL_WIDTH = getDp(120f)
}
