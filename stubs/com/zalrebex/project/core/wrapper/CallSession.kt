package com.zalrebex.project.core.wrapper

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The engine's side of one call (stand-in, see ProjectWrapperHolder): its id, its party, and the
 * signals the call sends (invite, ringing, accept, decline, hang-up), carried to the messaging
 * server as typed events. What the other side signals comes back through SignalingService.OnRtmpEvent.
 */
class CallSession(val callId: String?) {
    var isConference = false
    var isInitializedByMy = false
    /** The call was announced by a push. */
    val isFromPush = AtomicBoolean(false)
    /** The other party's number. */
    var peer: String? = null

    /** Calls peer; video asks for video. */
    fun invite(peer: String?, video: Boolean) {
        this.peer = peer
        ProjectWrapperHolder.sendCallSignal(this, "invite", mapOf("video" to video.toString()))
    }

    /** Calls the members into a group call of the group roomId, this user as its starter. */
    fun inviteGroup(roomId: String?, members: List<String>) =
        ProjectWrapperHolder.sendCallSignal(this, "conference", mapOf("roomId" to roomId, "members" to members.joinToString(",")))

    /** Joins the group call. */
    fun joinGroup(roomId: String?) = ProjectWrapperHolder.sendCallSignal(this, "join", mapOf("roomId" to roomId))

    /** Tells the caller that this side rings. */
    fun trying() = ProjectWrapperHolder.sendCallSignal(this, "ringing")

    /** Answers the call. */
    fun accept() = ProjectWrapperHolder.sendCallSignal(this, "accept")

    /** Refuses the ringing call. */
    fun decline() = ProjectWrapperHolder.sendCallSignal(this, "decline")

    /** Ends the call, or calls it off while it rings. */
    fun hangUp() = ProjectWrapperHolder.sendCallSignal(this, "hangup")
}
