package com.zalrebex.project.voice.delegates

/** Who the top panels report to (the voice player's panel comes with the voice messages). */
interface VoicePanelDelegate
