package com.zalrebex.project.screens.utils

import com.zalrebex.project.core.getDp

/** How a chat's album and file previews are drawn. */
object GroupMessagesLoader {
    /** The corner radius of a preview, in pixels. */
    val roundPx: Float
        get() = getDp(8f)
}
