package com.zalrebex.project.core.signal

import com.zalrebex.project.core.RtmpEvent
import com.zalrebex.project.core.utils.AppUserManager

/** An incoming call as the engine or a push announces it: the call, its party and its kind. */
class CallControlModel(e: RtmpEvent) {
    val callId: String? = e.callId
    val number: String? = e.callNumber
    val name: String? = e.displayName
    val firstName: String? = e.firstName
    val lastName: String? = e.lastName
    val avatarHash: String? = e.avatarHash
    val time: Long = e.time
    val isVideoCall: Boolean? = e.isVideo
    val isBackTermination: Boolean = e.isBackTermination
    val roomId: String? = e.roomId
    val isConferenceCall: Boolean = e.roomId != null
    private val conferenceInitiator: String? = e.conferenceInitiator
    /** Announced by a push rather than by the signalling connection. */
    var isFromPush = false

    /** This user started the group call. */
    fun amIConferenceCallInitiator(): Boolean = conferenceInitiator != null && conferenceInitiator == AppUserManager.userNumber
}
