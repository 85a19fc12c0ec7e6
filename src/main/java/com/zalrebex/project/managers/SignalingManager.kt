/*
 * Turns signalling events into app effects. A call event starts or stops the ringback tone and is
 * then broadcast as RTMP_EVENT through NotificationCenter. A refused registration sets
 * isSignedInToAnotherAccount, which destroySignInToAnotherAccount clears. A missed call from the
 * recents becomes a notification. Call event types map to UI types through a fixed failure group,
 * then by equal enum name, with OTHER as the fallback.
 */
package com.zalrebex.project.managers

import android.content.Intent
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.events.InviteEventArgs
import com.zalrebex.project.core.events.InviteEventTypes
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.events.ZangiUIEventArgs
import com.zalrebex.project.core.events.ZangiUIEventTypes
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.services.impl.SoundService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.push.NotificationController

/** Hands the signalling service's events on to the app: the call's screens, its sounds, the notifications. */
object SignalingManager {
    private const val TAG = "SignalingManager"

    /** The server refused the user's registration: the account signed in somewhere else. */
    @Volatile
    var isSignedInToAnotherAccount = false
        private set

    /**
     * A call event: the screens get it as RTMP_EVENT (an Intent with ZangiUIEventArgs), and an
     * outgoing call's ringback tone plays while the other side rings.
     */
    fun actionInviteEvent(args: InviteEventArgs, flags: Int) {
        Log.i(TAG, "invite event " + args.eventType + " " + args.sessionId)
        val session = AVSession.getSession(args.sessionId)
        // Ringback plays only while the other side rings on an outgoing call. OUTGOING and INFO
        // leave the tone as it is. Every other event stops it, including RINGING on an incoming
        // call.
        if (args.eventType == InviteEventTypes.RINGING && session?.isOutgoing == true) {
            SoundService.startRingBackTone()
        } else if (args.eventType != InviteEventTypes.OUTGOING && args.eventType != InviteEventTypes.INFO) {
            SoundService.stopRingBackTone()
        }
        // An unknown session gives an empty dial number rather than a failure, and the event is
        // still broadcast.
        val uiArgs = ZangiUIEventArgs(uiEventType(args.eventType), args.sessionId, session?.dialNumber ?: "")
        NotificationCenter.postNotificationName(NotificationType.RTMP_EVENT, Intent().putExtra(ZangiUIEventArgs.EXTRA_EMBEDDED, uiArgs))
    }

    /**
     * For example, CALL_FAILED maps to FAILED. Any type outside the failure group takes the UI
     * type of the same name, and a name with no match gives OTHER.
     */
    private fun uiEventType(type: InviteEventTypes): ZangiUIEventTypes = when (type) {
        InviteEventTypes.CLOSE_ANSWERING -> ZangiUIEventTypes.CLOSE_ANSWERING_INCOMING
        InviteEventTypes.SERVER_FAILURE, InviteEventTypes.CALL_FAILED, InviteEventTypes.NOT_FOUND, InviteEventTypes.INCOMPLETEADDRESS,
        InviteEventTypes.OFF_NET_OUT_CALL_IS_BLOCKED -> ZangiUIEventTypes.FAILED
        else -> ZangiUIEventTypes.values().firstOrNull { it.name == type.name } ?: ZangiUIEventTypes.OTHER
    }

    fun actionRegistrationEvent(args: RegistrationEventArgs) {
        Log.i(TAG, "registration event " + args.eventType + " " + args.phrase)
        if (args.eventType == RegistrationEventTypes.REGISTRATION_NOK) {
            // Every REGISTRATION_NOK sets the flag. Other registration events are only logged and
            // do not clear it.
            isSignedInToAnotherAccount = true
        }
    }

    /** The user registered again. */
    fun destroySignInToAnotherAccount() {
        isSignedInToAnotherAccount = false
    }

    /** Shows the group call's screen; errorScreenType is a ConferenceManager.ErrorScreenType ordinal. */
    fun openConferenceCallScreen(errorScreenType: Int) {
        Engine.getInstance().screenService.showCallScreen()
    }

    /** The missed-call notification of recent: who called, with call-back and reply. */
    fun missedPushNotify(recent: ZangiRecent) {
        // A recent with no display number produces no notification.
        val number = recent.displayNumber ?: return
        val notification = ZNotification()
        notification.from = number
        // The conversation id is the number without a leading plus, so "+123" gives "123". The
        // contact is looked up by this id.
        notification.conversationId = number.removePrefix("+")
        notification.isGroup = recent.isConferenceCall
        // The name falls back in order: the group's filedName, then the contact found by the id,
        // then what setNameByProfile gives for the number's profile.
        notification.name = recent.group?.filedName ?: ContactList.getContactByFullNumberOrEmail(notification.conversationId, null)?.name
            ?: ZangiProfileServiceImpl.setNameByProfile(ZangiProfileServiceImpl.getInstance().getUserProfile(number), number)
        // The text is the fixed missed-call string, and the time is the call's start time.
        notification.msg = MainApplication.mainContext.getString(R.string.calls_missed_call)
        notification.time = recent.startTime
        NotificationController.showMissedCallNotification(notification)
    }
}
