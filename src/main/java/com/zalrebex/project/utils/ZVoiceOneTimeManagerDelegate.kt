package com.zalrebex.project.utils

/** Who a one-time voice's overlay reports to when it closes. */
interface ZVoiceOneTimeManagerDelegate {
    /** An incoming one-time voice was heard: it goes. */
    fun deleteVoice()

    /** An outgoing one-time voice was listened to: its playing stops. */
    fun stopVoice()
}
