package com.zalrebex.project.voice

import com.zalrebex.project.core.getDp

/** Sizes of the voice panels. */
object VoiceButtonConstant {
    /** Between the voice panel's labels and its buttons. */
    val DURATION_LABLE_LEFT_MARGINE = getDp(8)
}
