package com.zalrebex.project.core

/**
 * An event of the call and registration engine, with what the engine knows of it: the call and
 * its party for call events, the server's time, answer and settings for registration events.
 */
class RtmpEvent(val eventType: SignalingEventType?) {
    var callId: String? = null
    /** The call that replaces callId (busy_here_2). */
    var incomingCallId: String? = null
    /** The other party's number, and the name, profile and avatar it sent with the call. */
    var callNumber: String? = null
    var displayName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var avatarHash: String? = null
    /** The party's number whose contact sync changed. */
    var syncNumber: String? = null
    /** The server's text: a call's info, the price JSON, or a registration failure's reason. */
    var messageType: String? = null
    /** The server's answer code to a call (SIP-like: 182, 403, 486, ...). */
    var reason = 0
    var registerTime = 0L
    var registerDiffTime = 0L
    /** 0 when the registration also brought up the messaging connection; 1 otherwise. */
    var isXmppConnect = 0
    /** The account settings JSON sent at registration. */
    var settings: String? = null
    /** When the call was placed. */
    var time = 0L
    var isVideo = false
    var isBackTermination = false
    /** A group (conference) call: its room and who started it. */
    var roomId: String? = null
    var conferenceInitiator: String? = null
    /** The remote video state: 0 stopped, 3 paused, else on. */
    var videoState = 1

    fun isbData(): Int = videoState
}
