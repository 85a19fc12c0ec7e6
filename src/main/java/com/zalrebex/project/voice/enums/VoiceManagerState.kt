package com.zalrebex.project.voice.enums

/** The chat's voice recorder: not recording, recording while the mic is held, recording locked (hands free), or stopped and kept to be sent. */
enum class VoiceManagerState { none, recording, locked, recorded }
