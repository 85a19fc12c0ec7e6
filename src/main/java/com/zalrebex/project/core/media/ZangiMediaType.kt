package com.zalrebex.project.core.media

/** The media of a call: voice only, or voice and video. */
enum class ZangiMediaType {
    Audio,
    AudioVideo
}
