package com.zalrebex.project.core.wrapper

/** The media the engine opens for a call (stand-in: it opens none, see ProjectWrapperHolder). */
enum class RtmpMediaType {
    rtmp_media_audio,
    rtmp_media_audiovideo
}
