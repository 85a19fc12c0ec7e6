package com.zalrebex.project.core.managers

import com.zalrebex.project.Engine
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.mainThread
import java.util.UUID

/**
 * The group (conference) call of a group chat: who started it, which group it is, and where it
 * stands. A call is placed to the group's members through the signalling server, which calls the
 * members and the starter back with the group's room.
 */
object ConferenceManager {
    private const val TAG = "ConferenceManager"

    /** What the group call screen shows when it opens: the call, or why there is none. */
    enum class ErrorScreenType {
        NONE
    }

    /** The group of the call in progress ("" when there is none). */
    @Volatile
    var activeGroupId: String = ""
        private set

    /** The jid of the group the call belongs to, for contacts made up for its members. */
    val groupId: String?
        get() = activeGroupId.ifEmpty { null }

    @Volatile
    private var callInitiator: String? = null

    /** The others called into the group call in progress (their numbers). */
    @Volatile
    var members: List<String> = emptyList()
        private set

    /** Whether the call in progress was answered here. */
    @Volatile
    var isInCall = false
        private set

    fun getCallInitiator(): String? = callInitiator

    /**
     * Calls the members of the group with this uid; members, when given, are the ones to call (a
     * call of members picked from a bigger group gets a room of its own when no group is given).
     */
    @JvmOverloads
    fun startCall(groupFiledUid: String?, members: List<String>? = null) {
        val room = groupFiledUid ?: UUID.randomUUID().toString()
        val called = (members ?: StorageService.getGroup(groupFiledUid)?.allMembers?.mapNotNull { it.memberJid } ?: return)
            .filter { it != AppUserManager.userNumber }
        activeGroupId = room
        this.members = called
        callInitiator = AppUserManager.userNumber
        isInCall = false
        Log.i(TAG, "group call of $room to $called")
        AVSession.makeConferenceCall(room, called)
    }

    /** Joins the running call groupCallId of the group with this uid. */
    fun joinCall(groupFiledUid: String?, groupCallId: String?) {
        if (groupFiledUid == null || groupCallId == null) return
        activeGroupId = groupFiledUid
        isInCall = false
        AVSession.joinConferenceCall(groupFiledUid, groupCallId)
    }

    /** The server called this user back into the call it started: its screen shows. */
    fun onStartCall(callId: String?) {
        Log.i(TAG, "group call started $callId")
        callInitiator = AppUserManager.userNumber
        Engine.getInstance().screenService.showCallScreen()
    }

    /** The user was called into the group call of roomId: its members are the group's (or the caller). */
    fun onJoinCall(roomId: String, callId: String) {
        Log.i(TAG, "group call $callId of $roomId")
        activeGroupId = roomId
        val caller = AVSession.getSession(callId)?.dialNumber
        members = (StorageService.getGroup(roomId)?.allMembers?.mapNotNull { it.memberJid } ?: listOfNotNull(caller))
            .filter { it != AppUserManager.userNumber }
    }

    /** Calls number into the group call in progress. */
    fun addMember(number: String) {
        val session = AVSession.getCurrentAvSession()?.takeIf { it.isConferenceCall } ?: return
        synchronized(this) { members = members + number }
        session.session.inviteGroup(activeGroupId, listOf(number))
    }

    /**
     * The member number declined the group call callId or left it: it leaves the members' strip
     * (CONFERENCE_MEMBER_LEFT), and with no member left the call ends here.
     */
    fun onMemberLeft(callId: String?, number: String) {
        val session = AVSession.getSession(callId)?.takeIf { it.isCallActive } ?: return
        val remaining = synchronized(this) { (members - number).also { members = it } }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONFERENCE_MEMBER_LEFT, number)
        if (remaining.isEmpty()) mainThread { session.hangUpCall() }
    }

    /** The group call's screen is up. */
    fun onInCall() {
        isInCall = true
    }

    /** The group call ended. */
    fun onCallEnded() {
        activeGroupId = ""
        members = emptyList()
        callInitiator = null
        isInCall = false
    }
}
