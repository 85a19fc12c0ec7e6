/*
 * Receives signaling events from the native engine and turns each one into call-session,
 * registration, recent-list or messaging work, and it also runs the foreground call notification.
 * OnRtmpEvent is the single entry point. It copies the event fields, then, while holding
 * AVSession.signallingMonitor, looks up the AVSession for the call id and does one of three
 * things: forwards an InviteEventArgs through SignalingManager, closes the call through
 * onCloseCall, or runs the follow-up steps after registration. Incoming calls go through
 * onIncomingCall, which uses CallIdStacks, the count of live sessions and the native phone state
 * to choose between answering with trying, writing a missed recent and hanging up. The object also
 * keeps lastCheckTimeMillis as the start of a timing window that the check-phase properties
 * measure against, and it passes start, stop, network change and push wake-ups to
 * RegistrationService.
 */
package com.zalrebex.project.core.services.impl

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.captureImageAndVideo.CameraManager
import com.zalrebex.project.core.Categories.localizedDescription
import com.zalrebex.project.core.Pending.Pending
import com.zalrebex.project.core.Pending.PendingMessageType
import com.zalrebex.project.core.PendingDao.PendingDao
import com.zalrebex.project.core.RtmpEvent
import com.zalrebex.project.core.Signaling.SignalingSettingModel
import com.zalrebex.project.core.SignalingEventType
import com.zalrebex.project.core.briliantengine.CallPriceInfo
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.events.InviteEventArgs
import com.zalrebex.project.core.events.InviteEventTypes
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.fileWorker.FileTransferManager
import com.zalrebex.project.core.fileWorker.ZServiceController
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.managers.RequestServiceNativeController
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.managers.ZTelephonyManager
import com.zalrebex.project.core.media.ZangiMediaType
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.services.ISignalingService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallControlModel
import com.zalrebex.project.core.signal.SignallingSession
import com.zalrebex.project.core.signal.ZangiInviteSession
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CallIdStacks
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.CallSession
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.core.wrapper.RtmpMediaType
import com.zalrebex.project.managers.SignalingManager
import com.zalrebex.project.push.NotificationController
import com.zalrebex.project.services.call_service_foreground.ForegroundService
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.ZBannedManager
import com.zalrebex.project.utils.isMIUI

import com.zalrebex.project.R

import com.google.gson.Gson

import java.util.Date
import java.util.Locale

/**
 * The lint warning about static fields holding context is silenced. This object lives as long as
 * the process, so service and everything it reaches are held for that whole time.
 */
@SuppressLint("StaticFieldLeak")
object SignalingService : BaseService(), ISignalingService {
    /**
     * Length in milliseconds of the first check window, counted from lastCheckTimeMillis.
     */
    private const val FIRST_CHECK_PHASE = 7000L
    /**
     * Milliseconds added after the remaining first-phase time to give
     * secondCheckPhaseActualDuration.
     */
    private const val SECOND_CHECK_PHASE = 5000L

    /**
     * Re-entry guard for stop(). It is tested and set inside AVSession.signallingMonitor, so a
     * second stop() that arrives while one is running returns at once.
     */
    private var mStopping = false

    /**
     * Server-side registration time taken from the last registration-success event. Here it is
     * read only by the TCP-disconnect report, which subtracts it from the current time.
     */
    private var registrationTime: Long = 0

    private val TAG = SignalingService::class.java.simpleName
    /**
     * A separate lock from signallingMonitor. It is held only around the close broadcast and the
     * session close in onCloseCall.
     */
    private val sessionLock = Object()

    /**
     * Start of the current check window. start() resets it, and so does returning to the
     * foreground while not registered.
     */
    private var lastCheckTimeMillis = System.currentTimeMillis()

    /**
     * Controller for the foreground call service. showForegroundNotification starts it and
     * stopOnForegroundService stops it.
     */
    var service: ZServiceController<ForegroundService> = ZServiceController(ForegroundService::class.java)

    init {
        // The observers are added on the main thread the first time the object is touched, so
        // background and foreground changes are tracked only after that first access.
        mainThread { addObservers() }
    }

    internal fun addObservers() {
        // Going to the background passes true. updateLastCheckTimeMillis ignores that case, so
        // only the foreground observer can restart the window.
        NotificationCenter.addObserver(this, NotificationType.BECOME_BACKGROUND) { updateLastCheckTimeMillis(true) }
        NotificationCenter.addObserver(this, NotificationType.BECOME_FOREGROUND) { updateLastCheckTimeMillis(false) }
    }

    /**
     * Restarts the check window only when the app comes to the foreground while
     * RegistrationService is not connected. If it is connected, or the app is going to the
     * background, the old timestamp is kept.
     */
    override fun updateLastCheckTimeMillis(isBackground: Boolean) {
        if (!isRegistered && !isBackground) {
            lastCheckTimeMillis = System.currentTimeMillis()
            Log.i(TAG, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = " + lastCheckTimeMillis)
        }
    }

    override val firstCheckPhaseDuration: Long
        get() = FIRST_CHECK_PHASE

    /**
     * Gives the time left in the first window, clamped to 1..7000. With lastCheckTimeMillis 10000
     * and the current time 13000, 10000 + 7000 - 13000 = 4000 is returned. At 18000 the result
     * would be -1000, so 1 is returned. Values above 7000 can only come from a timestamp later
     * than the current clock, and they also fall back to 1.
     */
    override val firstCheckPhaseActualDuration: Long
        get() {
            val actualDuration = lastCheckTimeMillis + FIRST_CHECK_PHASE - Date().time
            Log.i(TAG, "CHECK_PHASE actualDuration = $actualDuration")
            return if (1 <= actualDuration && actualDuration < FIRST_CHECK_PHASE + 1) actualDuration else 1
        }

    /**
     * True while fewer than 7000 ms have passed since lastCheckTimeMillis. It uses the same clock
     * base as firstCheckPhaseActualDuration.
     */
    override val isFirstCheckPhaseActual: Boolean
        get() = Date().time - lastCheckTimeMillis < FIRST_CHECK_PHASE

    override val secondCheckPhaseDuration: Long
        get() = SECOND_CHECK_PHASE
    /**
     * Adds 5000 to the clamped remaining first phase, so the result lies between 5001 and 12000.
     * In the 4000 example above it is 9000.
     */
    override val secondCheckPhaseActualDuration: Long
        get() = firstCheckPhaseActualDuration + SECOND_CHECK_PHASE
    override val isSecondCheckPhaseActual: Boolean
        get() = true
    override val isOnline: Boolean
        get() = ZangiNetworkService.isOnline()
    /**
     * updateLastCheckTimeMillis reads this to decide whether the window may be restarted.
     */
    override val isRegistered: Boolean
        get() = RegistrationService.isConnected

    /**
     * The window is reset before registration starts, so the check phases measure from this call.
     * It always returns true, and any failure shows up later as events.
     */
    override fun start(): Boolean {
        Log.i(TAG, "start()")
        lastCheckTimeMillis = System.currentTimeMillis()
        Log.i(TAG, "CHECK_PHASE start() lastCheckTimeMillis = $lastCheckTimeMillis")
        RegistrationService.start()
        return true
    }

    /**
     * It always returns true, including the early return when another stop is already running.
     * mStopping is cleared after RegistrationService.stop() returns, so a later stop() runs again.
     */
    override fun stop(): Boolean {
        Log.i(TAG, "stop()")

        synchronized(AVSession.signallingMonitor) {
            if (mStopping)
                return true

            mStopping = true
        }

        Log.d(TAG, "stopping...")

        RegistrationService.stop()
        mStopping = false
        return true
    }

    override fun networkChange() {
        Log.i(TAG, "networkChange()")
        // Only forwards the wake-up. RegistrationService decides whether to reconnect.
        RegistrationService.wakeFromNetworkChange()
    }

    override fun wakeFromPush() {
        Log.i(TAG, "wakeFromPush()")
        RegistrationService.wakeFromPush()
    }

    /**
     * Handles one native event. It returns -1 only when the event type is null, and 0 for every
     * other event, whatever the branch did. All fields are read before the monitor is taken, and
     * each branch then runs while holding AVSession.signallingMonitor.
     */
    fun OnRtmpEvent(e: RtmpEvent): Int {
        val eventType = e.eventType
        if (eventType == null) {
            Log.e(TAG, "ERROR: Received unsopported Event type")
            Log.e(TAG, "ERROR: Received unsopported Event type")
            Log.e(TAG, "ERROR: Received unsopported Event type")
            return -1
        }
        val messageType = e.messageType
        val reason = e.reason
        val registerTime = e.registerTime
        val registerDiffTime = e.registerDiffTime
        // A null call id becomes an empty string, so session lookups in the branches below get ""
        // rather than null. The finished-call-price branch is the exception, because it reads
        // e.callId again.
        val callId: String = e.callId ?: ""
        val isbData = e.isbData()
        val callNumber = e.callNumber
        var displayName = e.displayName
        val firstName = e.firstName
        val lastName = e.lastName
        val avatarHash = e.avatarHash
        val isXmppConnect = e.isXmppConnect
        val syncNumber = e.syncNumber
        val settings = e.settings

        // A display name that only repeats the number is replaced with an empty string, not null.
        // The missed-call test for both being null therefore still treats such an event as having
        // a caller.
        if ((callNumber != null) && (displayName != null)) {
            if (callNumber == displayName) {
                displayName = ""
            }
        }
        synchronized(AVSession.signallingMonitor) {
            Log.i(TAG, String.format("!!!!! OnRtmpEvent (%s,%s, %s)", "Register", callId, eventType))

            var sessionService: AVSession?
            when (eventType) {
                // Both paths broadcast OUTGOING when a session exists. When a sync number is
                // present, StorageService.updateNumberSync is first called with it and an empty
                // second argument.
                SignalingEventType.call_event_type_outgoing_call -> if (syncNumber != null) {
                    StorageService.updateNumberSync(syncNumber, "")
                    sessionService = AVSession.getSession(callId)
                    if (sessionService != null) {
                        broadcastInviteEvent(InviteEventArgs(callId, InviteEventTypes.OUTGOING, sessionService.mediaType, "Register"))
                    }
                } else {
                    sessionService = AVSession.getSession(callId)
                    if (sessionService != null) {
                        broadcastInviteEvent(InviteEventArgs(callId, InviteEventTypes.OUTGOING, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_type_response -> {
                    Log.i(TAG, "reason           " + e.reason)
                    Log.i("joooordan", "!!!!! reason        " + e.reason)
                    // Map the response code to the invite event type
                    var inviteType = when (e.reason) {
                        182 -> InviteEventTypes.UNAVAILABLE
                        400 -> InviteEventTypes.OFF_NET_OUT_CALL_IS_BLOCKED
                        403 -> InviteEventTypes.UNAVAILABLE
                        407 -> InviteEventTypes.UNAVAILABLE
                        434 -> InviteEventTypes.OFF_NET_OUT_CALL_IS_BLOCKED
                        480 -> InviteEventTypes.UNAVAILABLE
                        500 -> InviteEventTypes.SERVER_FAILURE
                        600 -> InviteEventTypes.BUSY
                        502 -> InviteEventTypes.UNAVAILABLE
                        503 -> InviteEventTypes.UNAVAILABLE
                        504 -> InviteEventTypes.SERVER_FAILURE
                        else -> InviteEventTypes.OTHER
                    }
                    // Overrides the map above. Any code from 400 to 599 that is not in this
                    // exclusion list becomes OFF_NET_OUT_CALL_IS_BLOCKED. For example, 500 is
                    // mapped to SERVER_FAILURE above but ends here as OFF_NET_OUT_CALL_IS_BLOCKED.
                    // 403 stays UNAVAILABLE, 504 stays SERVER_FAILURE, and 600 is out of range and
                    // stays BUSY.
                    if (reason in 400 until 600 && reason != 403 && reason != 503 && reason != 504
                            && reason != 406 && reason != 502 && reason != 408 && reason != 402
                            && reason != 404 && reason != 407 && reason != 480 && reason != 488
                            && reason != 487 && reason != 486) {
                        inviteType = InviteEventTypes.OFF_NET_OUT_CALL_IS_BLOCKED
                    }
                    sessionService = AVSession.getSession(callId)
                    // Only a session whose connection is not already TERMINATED is closed here, so
                    // a repeated response does nothing. changeRecentStatus runs before
                    // addCallToHistory so that the stored recent carries its final status and the
                    // traffic byte count.
                    if (sessionService != null && sessionService.connectionState != SignallingSession.ConnectionState.TERMINATED) {
                        sessionService.state = ZangiInviteSession.InviteState.TERMINATED
                        val recent = sessionService.zangiRecent
                        if (recent != null) {
                            recent.callTrafficBytes = ProjectWrapper.getLastCallTrafficBytes()
                        }
                        changeRecentStatus(callId)
                        addCallToHistory(recent, callId)
                        broadcastInviteEvent(InviteEventArgs(callId, inviteType, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_result_call -> {
                    Log.i(TAG, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=$callId")
                    sessionService = AVSession.getSession(callId)
                    // The result is forwarded only for a live call. Results for ended or unknown
                    // calls are dropped.
                    if ((sessionService != null) && sessionService.isCallActive) {
                        broadcastInviteEvent(InviteEventArgs(callId, InviteEventTypes.RESULT_CALL, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_type_accepted -> {
                    // onAccept accepts a missing session and returns null for it.
                    sessionService = onAccept(callId)
                }
                SignalingEventType.call_event_type_status -> {
                    Log.i(TAG, "PING-PONG OnRtmpEvent INFO sessionId=$callId")
                    sessionService = AVSession.getSession(callId)
                    if ((sessionService != null) && sessionService.isCallActive) {
                        Log.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session${sessionService}")
                        Log.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session Id${sessionService.id}")
                        // A status event for a live call must carry messageType. It is stored as
                        // the session's callInfo before the INFO broadcast, and a null value
                        // throws here.
                        sessionService.callInfo = messageType!!
                        Log.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS INFO${e.messageType}")
                        broadcastInviteEvent(InviteEventArgs(callId, InviteEventTypes.INFO, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_type_missedcall -> {

                    Log.i(TAG, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=$callId")

                    // With neither a number nor a name, the event only closes the live session.
                    // Otherwise a missed recent is written, and if any profile field is present
                    // the caller's profile is refreshed with a leading plus removed, so "+123" is
                    // stored as "123".
                    if ((callNumber == null) && (displayName == null)) {
                        sessionService = AVSession.getSession(callId)

                        if ((sessionService != null) && sessionService.isCallActive) {
                            sessionService.closeCall()
                        }
                    } else {
                        val callModel = CallControlModel(e)
                        generateMissedRecent(callModel)
                        if (callNumber != null && !(avatarHash == null && firstName == null && lastName == null)) {
                            var callNumber = callNumber
                            if (callNumber.startsWith("+")) {
                                callNumber = callNumber.substring(1, callNumber.length)
                            }
                            ZangiProfileServiceImpl.getInstance().updateProfileFromSync(firstName, lastName, avatarHash, callNumber)
                        }
                    }
                }
                SignalingEventType.call_event_type_incoming -> {

                    Log.i(TAG, "PING-PONG OnRtmpEvent INCOMING sessionId = $callId")

                    val callModel = CallControlModel(e)

                    onIncomingCall(callModel)
                }
                SignalingEventType.call_event_type_ringing_wm -> {

                    Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    // For a live VoIP session, media is initialised and the call accepted first.
                    // The same session then gets the RINGING broadcast below, so this event both
                    // accepts and reports ringing.
                    if ((sessionService != null) && sessionService.isCallActive) {
                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM broadcastInviteEvent sessionId = $callId")
                        if (sessionService.isVoipCall) {
                            sessionService.initMedia()
                            sessionService.acceptCall()
                        }
                    }
                    Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $callId")

                    if ((sessionService != null) && sessionService.isCallActive) {

                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $callId")

                        broadcastInviteEvent(InviteEventArgs(sessionService.id, InviteEventTypes.RINGING, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_type_ringing -> {

                    Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    if ((sessionService != null) && sessionService.isCallActive) {

                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $callId")

                        broadcastInviteEvent(InviteEventArgs(sessionService.id, InviteEventTypes.RINGING, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_type_local_hold_ok -> {

                    Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    // Hold and resume confirmations are forwarded only for live calls, and they
                    // are keyed by the session's own id.
                    if ((sessionService != null) && sessionService.isCallActive) {

                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = $callId")

                        broadcastInviteEvent(InviteEventArgs(sessionService.id, InviteEventTypes.LOCAL_HOLD_OK, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_type_local_resume_ok -> {

                    Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    if ((sessionService != null) && sessionService.isCallActive) {

                        Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = $callId")

                        broadcastInviteEvent(InviteEventArgs(sessionService.id, InviteEventTypes.LOCAL_RESUME_OK, sessionService.mediaType, "Register"))
                    }
                }
                SignalingEventType.call_event_type_decline -> {
                    onCloseCall(callId, InviteEventTypes.BUSY)
                }
                SignalingEventType.call_event_type_busy_here_2 -> {

                    Log.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    // Closes the current session without UI and then moves it to the incoming call
                    // id. The old id becomes AVSession.secondCallId, the incoming id becomes
                    // AVSession.callId, and REPLACE_CALL_ID carries the new id. incomingCallId
                    // must be non-null here, or the call throws.
                    if ((sessionService != null) && sessionService.isCallActive) {

                        Log.i(TAG, "onIncoming -> PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $callId")

                        sessionService.closeCallWoUi()

                        sessionService.doubleCallid = e.incomingCallId
                        AVSession.replaceSession(callId, e.incomingCallId!!)
                        AVSession.callId = e.incomingCallId
                        AVSession.secondCallId = callId
                        NotificationCenter.postNotificationName(NotificationType.REPLACE_CALL_ID, e.incomingCallId)
                    }
                }
                SignalingEventType.call_event_type_busy_here -> {
                    // Busy and decline both close with BUSY, which canTerminateView treats as
                    // keeping the call view.
                    onCloseCall(callId, InviteEventTypes.BUSY)
                }
                SignalingEventType.call_event_type_notenoughcredit -> {
                    onCloseCall(callId, InviteEventTypes.NOCREDIT)
                }
                SignalingEventType.call_event_type_temporarily_unavailable, SignalingEventType.event_type_unknown, SignalingEventType.call_event_type_requesttimeout -> {
                    // These three event types share UNAVAILABLE, so the call view is also kept for
                    // them.
                    onCloseCall(callId, InviteEventTypes.UNAVAILABLE)
                }
                SignalingEventType.rtmp_call_event_type_request_terminated, SignalingEventType.call_event_type_closed, SignalingEventType.call_event_type_nosuchcall, SignalingEventType.call_event_type_canceled -> {
                    // Each of these endings closes with TERMINATED, which lets the call view
                    // close.
                    onCloseCall(callId, InviteEventTypes.TERMINATED)
                }
                SignalingEventType.call_event_type_incompleteaddress -> {
                    onCloseCall(callId, InviteEventTypes.INCOMPLETEADDRESS)
                }
                SignalingEventType.status_event_video_on -> {
                    Log.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ $eventType")
                    // The string form of isbData is passed on. videoState maps "0" to stopping
                    // remote video, "3" to pausing it, and any other value to resuming it.
                    sessionService = videoState(callId, isbData.toString())
                }
                SignalingEventType.rtmp_call_event_type_internal_server_error -> sessionService = onCloseCall(callId, InviteEventTypes.SERVER_FAILURE)
                SignalingEventType.call_event_type_faild -> sessionService = onCloseCall(callId, InviteEventTypes.FAILED)
                SignalingEventType.call_event_type_forbidden -> sessionService = onCloseCall(callId, InviteEventTypes.UNAVAILABLE)
                SignalingEventType.call_event_type_service_unavailable -> sessionService = onCloseCall(callId, InviteEventTypes.CALL_FAILED)
                SignalingEventType.status_close_answering -> sessionService = onCloseCall(callId, InviteEventTypes.CLOSE_ANSWERING)
                SignalingEventType.status_close_call_result -> sessionService = onCloseCall(callId, InviteEventTypes.CLOSE_CALL_RESULT)
                SignalingEventType.status_event_noaudio -> sessionService = onCloseCall(callId, InviteEventTypes.NO_AUDIO)
                SignalingEventType.call_event_type_remote_hold -> {

                    Log.i(TAG, "PING-PONG REMOTE_HOLD sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    if ((sessionService != null) && sessionService.isCallActive) {
                        // A repeated REMOTE_HOLD while the session is already on hold is ignored,
                        // so remoteHold() and the broadcast run once for each hold.
                        if (!sessionService.isRemoteHold) {

                            Log.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = $callId")

                            sessionService.remoteHold()
                            broadcastInviteEvent(InviteEventArgs(sessionService.id, InviteEventTypes.REMOTE_HOLD, sessionService.mediaType, "Register"))
                        }
                    }
                }
                SignalingEventType.rtmp_reg_event_type_finished_call_price -> {
                    // The price arrives as JSON in messageType and is parsed with Gson into
                    // CallPriceInfo. The recent is looked up by call id first, then by number. If
                    // neither finds one, the price is discarded.
                    if (!messageType.isNullOrEmpty()) {
                        val callPriceInfo = Gson().fromJson(messageType, CallPriceInfo::class.java)
                        if (callPriceInfo != null) {
                            // This shadows the outer callId with the raw e.callId, so a missing id
                            // reaches getRecent as null rather than "".
                            val callId = e.callId
                            var recent = StorageService.getRecent(callId)
                            if (recent == null) {
                                if (callNumber != null) {
                                    recent = StorageService.getRecentInfo(callNumber)
                                }
                            }
                            if (recent != null) {
                                recent.balanceCurrency = callPriceInfo.currency
                                recent.balanceAmount = callPriceInfo.amount

                                // After saving, the recent list is told to refresh and the badge
                                // broadcast is sent so that the screen picks up the new amount.
                                StorageService.updateRecent(recent)
                                NotificationCenter.postNotificationName(NotificationType.UPDATE_RECENT_LIST, null)
                                MainApplication.mainContext.sendBroadcast(Intent("com.zalrebex.dial.ScreenRecent.badge"))
                            }
                        }
                    }
                }
                SignalingEventType.call_event_type_remote_unhold -> {

                    Log.i(TAG, "PING-PONG REMOTE_RESUME sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    if ((sessionService != null) && sessionService.isCallActive) {
                        // Resume runs only when the session is on hold, which mirrors the hold
                        // guard above.
                        if (sessionService.isRemoteHold) {

                            Log.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = $callId")

                            sessionService.remoteUnHold()
                            broadcastInviteEvent(InviteEventArgs(sessionService.id, InviteEventTypes.REMOTE_RESUME, sessionService.mediaType, "Register"))
                        }
                    }
                }
                SignalingEventType.status_event_initmedia -> {

                    Log.i(TAG, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = $callId")

                    sessionService = AVSession.getSession(callId)

                    if ((sessionService != null) && sessionService.isCallActive) {
                        sessionService.initMedia()
                        // Media is always initialised for a live call. An outgoing call that has
                        // not been accepted yet is accepted right away, while incoming calls only
                        // get their media set up.
                        if (!sessionService.isAccepted && !sessionService.isIncoming) {
                            sessionService.acceptCall()
                        }
                    }
                }
                SignalingEventType.event_connected -> {
                }
                SignalingEventType.status_event_audio -> {
                    onFirstAudio(callId)
                }
                // Reports successful unregistration with code 1.
                SignalingEventType.reg_event_type_unregistration_success -> broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.UNREGISTRATION_OK, 1.toShort(), "Register"))
                SignalingEventType.reg_event_type_registration_success -> {

                    Log.i(TAG, "KY -> registrationSuccess e.isXmppConnect = $isXmppConnect")

                    // Keeps the server time for the TCP-disconnect report.
                    registrationTime = registerTime

                    // Passes the registration time minus half of the diff time. With registerTime
                    // 100000 and registerDiffTime 400, 99800 goes to
                    // calculateClientServerTimeDelta.
                    RegistrationService.calculateClientServerTimeDelta(registerTime - registerDiffTime / 2)
                    RegistrationService.connected()

                    // The full follow-up runs only when isXmppConnect is 0. It reports the
                    // background mode, uploads keys, connects rooms, checks the profile, loads
                    // contacts, announces success and then resends pending messages and files.
                    // Contact status is requested only when a request is pending.
                    if (isXmppConnect == 0) {
                        sendBkgModeToServer()
                        CryptManager.addKeysToServer()

                        RoomManager.connected()
                        ZangiProfileServiceImpl.getInstance().checkProfileFromServer()
                        RequestServiceNativeController.register()
                        ContactsManager.loadOrInportContacts()
                        NotificationCenter.postNotificationName(NotificationType.REGISTRATION_SUCCESS, null)
                        ZangiMessagingService.getInstance().resendPendingMessages()
                        FileTransferManager.connectionChanged()
                        MessagingService.checkIncompleteFilesChangeToFaild()
                        MessagingService.incrementWaitingMessagesOrSendBadIfNeedeed()
                        if (ContactsManager.isPendingUserStatusRequest) {
                            ContactsManager.requestUsersStatus()
                        }
                    }
                    // These two steps run after every registration success, whatever isXmppConnect
                    // is.
                    SignalingManager.destroySignInToAnotherAccount()
                    ProjectWrapperHolder.onNetChange(NetUtils.getNetworkType().value)

                    if (settings != null && settings.isNotEmpty()) {
                        Log.i(TAG, "settings -> e != null")
                        try {
                            // A premium value of "1" turns premium on, and any other value,
                            // including a missing one, turns it off. A missing ban becomes 0. A
                            // parse failure is only logged, so the rest of the success handling
                            // still runs.
                            val model = Gson().fromJson(settings, SignalingSettingModel::class.java)
                            PremiumManager.setPremium(model.premium == "1")
                            ZBannedManager.ban = model.settings?.ban ?: 0L
                        } catch (e: Exception) {
                            Log.e(TAG, e.localizedDescription)
                        }
                    }

                    // REGISTRATION_OK is broadcast only when isXmppConnect is 1 and messageType is
                    // not empty, and it carries messageType as its text.
                    if (!ZangiStringUtils.isNullOrEmpty(messageType) && isXmppConnect == 1) {
                        broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.REGISTRATION_OK, 1.toShort(), messageType))
                    }
                }
                SignalingEventType.reg_event_type_registration_failure -> {
                    if (messageType != null) {
                        // This is a case-insensitive search for "401 Unauthorized" in the failure
                        // text. Only that case broadcasts REGISTRATION_NOK and deletes this user's
                        // keys. RegistrationService.failed() runs for every failure, including one
                        // with a null message.
                        if (messageType.lowercase(Locale.getDefault()).contains("401 Unauthorized".lowercase(Locale.getDefault()))) {
                            broadcastRegistrationEvent(RegistrationEventArgs(RegistrationEventTypes.REGISTRATION_NOK, 1.toShort(), messageType))
                            CryptManager.deleteMyKeys()
                        }
                    }
                    RegistrationService.failed()
                }
                SignalingEventType.call_event_type_request_terminated -> sessionService = onCloseCall(callId, InviteEventTypes.REQUEST_TIME_OUT)

                SignalingEventType.call_event_type_not_found -> sessionService = onCloseCall(callId, InviteEventTypes.NOT_FOUND)
                SignalingEventType.call_event_type_not_acceptable_here -> sessionService = onCloseCall(callId, InviteEventTypes.UNAVAILABLE)
                SignalingEventType.status_event_tcpconnected -> {
                    Log.i(TAG, "TCP CONNECTED!!!")
                    RegistrationService.tcpConnected()
                }
                SignalingEventType.status_event_tcpdisconnected -> {
                    Log.i(TAG, "TCP DISCONNECTED!!!")
                    // When reporting is enabled, this sends one exception with the time since
                    // registration and the message count for the session. It then sends a second
                    // one listing the ids of pending delivery and seen acks, with ids a and b
                    // giving "a, b, ". Any error while reporting is swallowed.
                    if (Constants.needToSendServer) {
                        try {
                            val now = System.currentTimeMillis()
                            ConversationManager.recordFirebaseException(IllegalArgumentException("tcpdisconnected number = ${AppUserManager.userNumber} = registration time = $registrationTime now == $now diff ${now - registrationTime} messagesCount ${MessagingService.countOfMessagesInOnseSession}"))
                            val pendingList = PendingDao.get()
                            var notRecievedMessages = ""
                            for (pending: Pending in pendingList) {
                                if (pending.messageType == PendingMessageType.delivery || pending.messageType == PendingMessageType.seen) {
                                    notRecievedMessages = "$notRecievedMessages${pending.messageId}, "
                                }
                            }
                            if (notRecievedMessages.isNotEmpty()) {
                                ConversationManager.recordFirebaseException(IllegalArgumentException("tcpdisconnected number = ${AppUserManager.userNumber}, messagesCount in oneSession = ${MessagingService.countOfMessagesInOnseSession}, not receive seen and delivery ack = $notRecievedMessages"))
                            }
                        } catch (e: Exception) {
                        }
                    }
                    // The per-session message count restarts at zero for each connection.
                    MessagingService.countOfMessagesInOnseSession = 0
                    // While any AVSession exists, registration is requested right away so that the
                    // call can continue.
                    if (AVSession.size > 0) {
                        RegistrationService.registerToServer()
                    }
                }
                else -> {
                }
            }
        }
        return 0
    }

    /**
     * Every invite event goes through SignalingManager with 0 as the second argument.
     */
    private fun broadcastInviteEvent(args: InviteEventArgs) {
        SignalingManager.actionInviteEvent(args, 0)
    }

    private fun broadcastRegistrationEvent(args: RegistrationEventArgs) {
        SignalingManager.actionRegistrationEvent(args)
    }

    /**
     * Clears secondCallId for every close, even when no session is found. The broadcast always
     * uses AudioVideo as the media type, whatever the session's own type. The session is returned
     * even if it was not active, and in that case nothing is broadcast or closed.
     */
    private fun onCloseCall(sessionId: String?, type: InviteEventTypes): AVSession? {
        AVSession.secondCallId = null
        Log.i(TAG, "PING-PONG InviteEventTypes $type sessionId = $sessionId")
        val avSession = AVSession.getSession(sessionId)
        if (avSession != null && avSession.isCallActive) {
            synchronized(sessionLock) {
                broadcastInviteEvent(InviteEventArgs(sessionId, type, ZangiMediaType.AudioVideo, "Call Ending..."))

                avSession.onCloseCall(canTerminateView(type))
            }
        }
        return avSession
    }

    /**
     * BUSY and UNAVAILABLE keep the call view. Every other type passes true, which lets
     * avSession.onCloseCall close the view.
     */
    private fun canTerminateView(types: InviteEventTypes): Boolean {
        return if (types == InviteEventTypes.BUSY || types == InviteEventTypes.UNAVAILABLE) {
            false
        } else true
    }

    /**
     * Marks that audio has arrived for a live session. For an accepted call, an outgoing one goes
     * through onAccept again before AUDIO is broadcast. For an outgoing VoIP call that is not
     * accepted yet, only the busy tone and ringback tone are stopped.
     */
    override fun onFirstAudio(callId: String) {
        val session = AVSession.getSession(callId)
        if (session != null && session.isCallActive) {
            Log.i(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=$callId")
            session.audioEventReceived = true
            if (session.isAccepted) {
                if (!session.isIncoming) {
                    onAccept(callId)
                }
                broadcastInviteEvent(InviteEventArgs(callId, InviteEventTypes.AUDIO, session.mediaType, "Register"))
            } else if (session.isVoipCall) {
                if (session.isOutgoing) {
                    MediaRoutingService.stopBusyTone()
                    SoundService.stopRingBackTone()
                }
            }

        }
    }

    /**
     * A null id or an unknown session returns null without any accept. Otherwise onAcceptReceive
     * runs on the found session.
     */
    private fun onAccept(sessionId: String?): AVSession? {
        if (sessionId == null) {
            Log.i(TAG, "onAccept sessionId is null, can't accept call return")
            return null
        }
        Log.i(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = $sessionId")
        val session = AVSession.getSession(sessionId)
        session?.onAcceptReceive()
        return session
    }

    /**
     * Any value other than "0" or "3", including null, clears the pause flag. A missing session is
     * returned as null with no change.
     */
    private fun videoState(sessionId: String?, videoValue: String?): AVSession? {
        Log.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ $videoValue")
        val session = AVSession.getSession(sessionId)
        if (videoValue == "0") {
            if (session != null) {
                session.stopRemoteVideo()
            }
        } else if (videoValue == "3") {
            if (session != null) {
                session.remoteVideoPause = true
            }
        } else {
            if (session != null) {
                session.remoteVideoPause = false
            }
        }
        return session
    }

    /**
     * Conference calls are handled separately. A push copy of a call that already has a session is
     * ignored. Otherwise the checks run in this order: a known call id, a re-keyed session, a
     * native phone call, another live session, and finally a fresh incoming session. Only the last
     * case rings.
     */
    override fun onIncomingCall(callModel: CallControlModel) {
        if (callModel.isConferenceCall) {
            onIncomingConferenceCall(callModel)
            return
        }

        Log.i(TAG, "onIncomingCall sessionId = " + callModel.callId + " 1")

        val callId = callModel.callId

        var session: AVSession? = AVSession.getSession(callId)

        if ((session != null) && callModel.isFromPush) {
            return
        }

        val callIdStacks = CallIdStacks
        // checkCallId is true when this id was seen before. A finished one is not rung again, and
        // one still in progress only gets another trying, then an accept if it was already
        // accepted.
        if (callIdStacks.checkCallId(callId)) {
            if (callIdStacks.checkStatus(callId, CallIdStacks.CallIdStacksStatusType.CALL_FINISHED)) {
                Log.i(TAG, "Call with callId $callId already finished sending hangup")
                // If another call is live, the finished call is only logged as missed. If not,
                // releaseSession takes a throwaway session to hang it up.
                if (AVSession.size > 0) {
                    generateMissedRecent(callModel)
                } else {
                    releaseSession(callModel)
                }
            } else {
                session?.session?.isFromPush?.set(callModel.isFromPush)
                Log.i(TAG, "Call with callId ${callId}already in progress sending reTrying")
                sendTrying(session, callModel) { if (session?.isAccepted == true) acceptCall(session) }
            }
        } else if (session?.doubleCallid != null && !callModel.isFromPush) {
            callIdStacks.addCallId(callId, CallIdStacks.CallIdStacksStatusType.IN_CALL)

            sendTrying(session, callModel) { acceptCall(session) }
        } else if (isInNativeCall()) {
            releaseSession(callModel)
        } else if (AVSession.size > 0) {
            Log.i(TAG, "onIncomingCall sessionId = " + callModel.callId + " 33")
            generateMissedRecent(callModel)
        } else {
            Log.i(TAG, "onIncomingCall sessionId = " + callModel.callId + " 4")

            callIdStacks.addCallId(callId, CallIdStacks.CallIdStacksStatusType.IN_CALL)

            Log.i(TAG, "onIncomingCall sessionId = " + callModel.callId + " 6")

            // The last argument is false for this real session and true for the throwaway sessions
            // made in releaseSession and sendTrying.
            session = AVSession.takeIncomingSession(CallSession(callId), RtmpMediaType.rtmp_media_audiovideo, callModel.number, callModel.name, callModel.isBackTermination, callModel.isVideoCall == true, callModel.roomId, false)

            session?.session?.isFromPush?.set(callModel.isFromPush)

            AVSession.callId = session?.id

            // session must be non-null from here on, and a null from takeIncomingSession throws.
            Log.i(TAG, "!!!!! Incoming session " + session!!)

            // File transfers are locked once the call starts ringing.
            FileTransferManager.lockAllTransfers()

            Log.i(TAG, "onIncomingCall sessionId = " + callModel.callId + " 8")
            // The foreground notification starts before the ringtone, while the session is still
            // active, because startForegroundService skips inactive sessions.
            startForegroundService(session)

            MediaRoutingService.apply {
                stopBusyTone()
                routIncoming(session)
                initRingToneSound(R.raw.rington)
                startRingTone()
            }
            mainThread { Engine.getInstance().recordService.stopAllMedia() }

            broadcastInviteEvent(InviteEventArgs(session.id, InviteEventTypes.INCOMING, session.mediaType, "Register"))
            sendTrying(session, callModel)

            Log.i(TAG, "onIncomingCall sessionId = " + callModel.callId + " 10")

            // Sets the recent status now so that a later end of the call stores the right
            // direction.
            changeRecentStatus(callModel.callId!!)

            // The call screen opens directly when the app is in the foreground, when Android is
            // below 10 (Q), or on MIUI, but never while the camera is recording. In the other
            // cases only the notification appears.
            if (!RegistrationService.onBackground || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isMIUI()) {
                if (!CameraManager.isRecording())
                    Engine.getInstance().screenService.showCallScreen()
            }

            if (callModel.isFromPush) {
                wakeFromPush()
            }
        }

        Log.i(TAG, "onIncomingCall sessionId = " + callModel.callId + " 11")

        // Every non-conference path that gets this far refreshes the caller's profile when any
        // profile field is present, including the missed and rejected paths.
        if (!(callModel.avatarHash == null && callModel.firstName == null && callModel.lastName == null)) {
            ZangiProfileServiceImpl.getInstance().updateProfileFromSync(callModel.firstName, callModel.lastName, callModel.avatarHash, callModel.number)
        }

    }

    /**
     * Push-announced calls are not hung up. For others, a throwaway session flagged true is taken
     * only so that hangUpCall can reject the call.
     */
    private fun releaseSession(callModel: CallControlModel) {
        if (callModel.isFromPush)
            return

        val session = AVSession.takeIncomingSession(CallSession(callModel.callId), RtmpMediaType.rtmp_media_audiovideo, callModel.number, callModel.name, callModel.isBackTermination, false, callModel.roomId, true)

        session?.hangUpCall()
    }

    /**
     * Without an existing session, a throwaway one is taken just to send trying, and the
     * completion is handed to its trying call.
     */
    private fun sendTrying(session: AVSession?, callModel: CallControlModel, completion: (() -> Unit)? = null) {
        // Calls announced by push skip trying and only run the completion
        if (callModel.isFromPush) {
            completion?.invoke()
            return
        }
        if (session != null) {
            session.trying(completion)
        } else {
            val incomingSession = AVSession.takeIncomingSession(CallSession(callModel.callId), RtmpMediaType.rtmp_media_audiovideo, callModel.number, callModel.name, callModel.isBackTermination, false, callModel.roomId, true)
            incomingSession?.trying(completion)
        }
    }

    /**
     * A notification is shown only for a non-null, live session.
     */
    fun startForegroundService(session: AVSession?) {
        if (session == null) {
            Log.i(TAG, "AVSession is null. Foreground service not started.")
            return
        }

        if (!session.isCallActive) {
            Log.i(TAG, "AVSession is finished. Foreground service not started. " + session.id)
            return
        }

        val callNotification = ZNotification(session)

        showForegroundNotification(callNotification)
    }

    /**
     * serviceType is 2 for the in-call notification and 1 for the answer/decline one. An incoming
     * call with the app in the background on Android 10 or later, or one that arrives while the
     * camera is recording, gets type 1. If starting the service throws, the notification is posted
     * directly and a partial wake lock is taken with 100L.
     */
    private fun showForegroundNotification(notification: ZNotification) {
        Log.i(TAG, "showForegroundNotification start")
        var serviceType = 1
        // Native call listening starts here and is stopped in stopOnForegroundService.
        ZTelephonyManager.listenNativeCalls()
        val notify = if (notification.isInCall || !(RegistrationService.onBackground && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || CameraManager.isRecording())) {
            serviceType = 2
            NotificationController.makeInCallNotification(notification)
        } else NotificationController.makeAnswerDeclineNotification(notification)
        try {
            Log.i(TAG, "showForegroundNotification startService type = $serviceType")
            service.startService(MainApplication.mainContext, notify, serviceType)
        } catch (e: Exception) {
            Log.e(TAG, "showForegroundNotification error -> " + e.localizedDescription)
            SystemServiceManager.getNotificationManager()?.notify(NotificationController.FOREGROUND_SERVICE_ID, notify)
            SystemServiceManager.acquirePartialWakeLock(100L)
        }

        Log.i(TAG, "showForegroundNotification finish")
    }

    /**
     * Hides the call notification, stops native call listening and stops the service, which undoes
     * showForegroundNotification.
     */
    fun stopOnForegroundService() {
        Log.i(TAG, "stopOnForegroundService OK")
        NotificationController.hideCallNotification()
        ZTelephonyManager.stopListenNativeCalls()
        service.stopService(MainApplication.mainContext)
    }


    /**
     * Without READ_PHONE_STATE it asks the current MainActivity for the permission, if there is
     * one, and reports false. With the permission it compares the call state to IDLE, using
     * callStateForSubscription on Android 12 (S) and later. Any exception also gives false.
     */
    private fun isInNativeCall(): Boolean {
        val manager = MainApplication.mainContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val permissionState = ContextCompat.checkSelfPermission(MainApplication.mainContext, Manifest.permission.READ_PHONE_STATE)

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            try {
                val activity: MainActivity? = MainActivity.getInstance()?.get()
                activity?.let {
                    ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.READ_PHONE_STATE), 0)
                }
            } catch (e: Exception) {
                Log.e(TAG, "incoming permission error -> " + e.message)
            }
            return false
        } else {
            try {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    manager.callStateForSubscription != TelephonyManager.CALL_STATE_IDLE
                } else {
                    manager.callState != TelephonyManager.CALL_STATE_IDLE
                }
            } catch (e: Exception) {
                Log.e(TAG, "incoming permission error -> " + e.message)
            }
        }
        return false
    }

    /**
     * Marks the audio client active right after accepting. A null session does nothing.
     */
    private fun acceptCall(session: AVSession?) {
        session?.acceptCall()
        session?.isAudioClientActivated = true
    }

    /**
     * The list refresh and the badge broadcast happen only when RecentService.addRecent reports
     * that the recent was added.
     */
    fun addCallToHistory(recent: ZangiRecent?, callId: String?) {
        if (recent != null && RecentService.addRecent(recent, true, callId)) {
            NotificationCenter.postNotificationName(NotificationType.UPDATE_RECENT_LIST, null)
            MainApplication.mainContext.sendBroadcast(Intent("com.zalrebex.dial.ScreenRecent.badge"))
        }
    }

    /**
     * For a new recent, endTime is set to startTime and OUTGOING becomes GROUP_OUTGOING before
     * saving. A background thread then links the group to the saved recent through its filedUid.
     * For an existing recent, only its end time is set to its start time.
     */
    fun addConferenceCallRecentToHistory(session: AVSession) {
        val recentExist = StorageService.isRecentExist(session.id)
        if (!recentExist) {
            val zangiRecent = session.zangiRecent
            if (zangiRecent?.startTime != zangiRecent?.endTime && zangiRecent != null) {
                zangiRecent.endTime = zangiRecent.startTime
            }
            if (zangiRecent != null && zangiRecent.status == RecentStatus.OUTGOING) {
                zangiRecent.status = RecentStatus.GROUP_OUTGOING
            }
            addCallToHistory(session.zangiRecent, session.id)
            Thread {
                val group: Group? = session.zangiRecent?.group
                if (group != null) {
                    val recentByGroupFieldId = StorageService.getRecentByGroupFieldId(group.filedUid)
                    if (recentByGroupFieldId != null) {
                        group.recentId = recentByGroupFieldId.id
                        StorageService.updateGroupRecentId(group)
                    }
                }
            }.start()
        } else {
            val recentByCallId = StorageService.getRecentByCallId(session.id)
            if (recentByCallId != null) {
                StorageService.updateRecentEndTime(recentByCallId.startTime, session.id)
                NotificationCenter.postNotificationName(NotificationType.UPDATE_RECENT_LIST, null)
            }
        }
    }

    /**
     * Only VoIP sessions change. In a conference the status depends on who started it. A
     * non-conference call to a short number is INCOMING or OUTGOING by direction, and any other
     * number is CALL_OUT.
     */
    fun changeRecentStatus(sessionId: String) {
        val avSession = AVSession.getSession(sessionId)
        if (avSession?.isVoipCall == true) {
            val shortNumber = ZangiEngineUtils.isShortNumber(AVSession.getSession(sessionId)!!.dialNumber)
            if (avSession.isConferenceCall) {
                if (avSession.isInitializedByMy) {
                    avSession.zangiRecent?.status = RecentStatus.GROUP_OUTGOING
                } else {
                    avSession.zangiRecent?.status = RecentStatus.GROUP_INCOMING
                }
            } else {
                avSession.zangiRecent?.status = when (shortNumber) {
                    true -> if (avSession.isIncoming) RecentStatus.INCOMING else RecentStatus.OUTGOING
                    false -> RecentStatus.CALL_OUT
                }
            }
        }
    }

    fun generateMissedRecent(callModel: CallControlModel) {
        // If the call is the active session, it is terminated without the view being closed and no
        // missed recent is written.
        if (AVSession.getActiveSession()?.id == callModel.callId) {
            AVSession.getActiveSession()?.state = ZangiInviteSession.InviteState.TERMINATED
            AVSession.getActiveSession()?.onCloseCall(false)
            return
        }

        val callRecent = ZangiRecent()

        // Numbers containing "/" and null numbers produce no recent.
        if (callModel.number?.contains("/") == true) return

        val number = callModel.number ?: return
        callRecent.aliasNumber = number
        callRecent.displayNumber = number
        callRecent.callId = callModel.callId
        callRecent.email = callModel.name
        // The model time is used when it is positive, otherwise the current time, so a 0 from the
        // event becomes now.
        callRecent.startTime = if (callModel.time > 0) callModel.time else Date().time
        callRecent.status = RecentStatus.MISSED

        addCallToHistory(callRecent, callModel.callId)
    }

    override fun sendBkgModeToServer() {
        // Reports the current background flag held by RegistrationService.
        sendBkgModeToServer(RegistrationService.onBackground)
    }

    override fun sendBkgModeToServer(isBackground: Boolean) {
        // The task runs on projectWrapperExecutor, and the connection is checked when the task
        // runs, not when it is submitted. Nothing is sent while disconnected.
        MainApplication.projectWrapperExecutor.submit(Runnable {
            if (RegistrationService.isConnected) {
                Log.i(TAG, "!!!!!SET APP STATE $isBackground")
                ProjectWrapperHolder.setAppState(isBackground)
            }
        })

    }

    /**
     * Push-announced conference calls are ignored. A call that matches the current call id and was
     * started by this user is only confirmed with trying, accepted and started. A new conference
     * is turned into a missed recent when any call or native call is running.
     */
    private fun onIncomingConferenceCall(callModel: CallControlModel) {
        if (callModel.isFromPush)
            return

        Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 1")

        if (AVSession.callId == callModel.callId && ConferenceManager.getCallInitiator() == AppUserManager.userNumber) {

            Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 32")

            val session = AVSession.getActiveSession()

            sendTrying(session, callModel) {
                acceptCall(session)
                ConferenceManager.onStartCall(callModel.callId)
            }
        } else {
            if (AVSession.size > 0 || isInNativeCall()) {
                Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 33")
                generateMissedRecent(callModel)
                return
            }

            Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 4")

            // The id is marked IN_CALL before the session exists, so a repeat of this event is
            // seen as known by onIncomingCall.
            CallIdStacks.addCallId(callModel.callId, CallIdStacks.CallIdStacksStatusType.IN_CALL)

            Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 5")

            ZangiMessagingService.getInstance().updateGroupInfo(callModel.roomId)

            Log.i("sssssssssssssss", "onIncomingCall isConference == true")

            val session = CallSession(callModel.callId)
            session.isConference = true
            session.isInitializedByMy = callModel.amIConferenceCallInitiator()

            Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 6")

            // takeIncomingSession must return a session here, and a null throws.
            val avSession = AVSession.takeIncomingSession(session, RtmpMediaType.rtmp_media_audiovideo, callModel.number, callModel.name, callModel.isBackTermination, callModel.isVideoCall == true, callModel.roomId, false)!!

            Log.e(TAG, "!!!!! onIncomingConferenceCall session $avSession")

            FileTransferManager.lockAllTransfers()

            AVSession.callId = callModel.callId

            // The initiator accepts automatically once trying completes, while other members only
            // send trying.
            if (callModel.amIConferenceCallInitiator()) {
                avSession.trying { acceptCall(avSession) }
            } else {
                avSession.trying()
            }

            Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 7")

            NotificationCenter.postNotificationName(NotificationType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL, null)
            SignalingManager.openConferenceCallScreen(ConferenceManager.ErrorScreenType.NONE.ordinal)
            MediaRoutingService.routOutgoing(avSession)

            // The initiator starts the call and a member with a room id joins it. onInCall then
            // runs for both.
            if (callModel.amIConferenceCallInitiator()) {
                ConferenceManager.onStartCall(callModel.callId)
            } else if (callModel.roomId != null) {
                ConferenceManager.onJoinCall(callModel.roomId!!, callModel.callId!!)
            }

            Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 9")

            ConferenceManager.onInCall()

            Log.i(TAG, "onIncomingConferenceCall sessionId = " + callModel.callId + " 11")
        }
    }
}
