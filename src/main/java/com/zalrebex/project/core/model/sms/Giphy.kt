package com.zalrebex.project.core.model.sms

import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Path.PathType

/** A GIF message's file: kept on the device under the GIF's id (the message's extra). */
class Giphy {
    companion object {
        fun gifPath(id: String): String = PathManager.getMessagePath(id, PathType.gif)
    }
}
