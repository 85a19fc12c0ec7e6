/*
 * Drives the call banner at the top of the main screen: it picks the name, icon and status text
 * for the current call session and, once the call is accepted, writes an elapsed-time clock into
 * that banner every second. Signaling broadcasts enter through registerSignalingEvent, which drops
 * events for other sessions, may start the clock, and then routes each event to the in-call,
 * incoming or outgoing handler by the session's accepted and incoming flags. Each event branch
 * that shows the ended or failed text calls clearTimer first. Network state is kept in isNetwork,
 * which decides in setCallText whether the stored text or the waiting-for-network text is shown.
 */
package com.zalrebex.project.voice.managers

import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.isShow
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.screens.widget.CallItemTopPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask

object CallTopPanelControllerManager {
    val TAG = "CallTopPanelControllerManager"
    /**
     * Guards startTimer so a second start while a clock is scheduled is ignored; only clearTimer
     * sets it back to false.
     */
    private var isTimerRunning = false
    /**
     * Set when an outgoing RINGING event is handled and cleared before each event for the current
     * session is dispatched; while true, showCallInfo keeps the ringing text instead of writing
     * the calling text.
     */
    private var isRunning = false

    // Saved call start time, or the active session's start time when none is saved
    var startedTime: Long = -1
        get() {
            // Every read goes back to the saved value and overwrites the backing field, so each
            // clock tick picks up a newly saved start time. With nothing saved and no active
            // session the getter returns -1; with an active session it returns that session's
            // startRelativeTime, or 0 if that is null.
            field = com.zalrebex.project.core.services.impl.ZangiConfigurationService.getLong("TIMER_VALUE", -1L)
            if (field != -1L) {
                return field
            }
            if (com.zalrebex.project.core.signal.AVSession.hasActiveSession() && com.zalrebex.project.core.signal.AVSession.getCurrentAvSession() != null) {
                field = com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.startRelativeTime ?: 0L
            }
            return field
        }
    /**
     * Last elapsed time in milliseconds, written by each clock tick on the timer's thread.
     */
    var updatedTime: Long = 0
    private var mTimerInCall: ZangiTimer? = null
    /**
     * Replaced on every startTimer so clearTimer can cancel the latest task.
     */
    var mTimerTaskInCall: TimerTask? = null
    /**
     * Starts true, so status text is shown until a loss is reported through
     * connectionStatusChanged.
     */
    private var isNetwork: Boolean = true
    /**
     * Keeps the last requested status text even while the waiting-for-network text is on screen,
     * so a restored connection can put it back.
     */
    private var callText: String = ""

    /**
     * Picks the video or audio drawable; when no banner is attached the call does nothing.
     */
    private fun changeCallIcon(isVideo: Boolean) {
        val context = com.zalrebex.project.MainApplication.mainContext
        val icon = if (isVideo) res.DrawableRes.ic_video_call_info_icon else res.DrawableRes.ic_audio_call_info_icon

        getCallItemTopPanel()?.customCanvasView?.setIcon(androidx.core.content.ContextCompat.getDrawable(context, icon))
    }


    /**
     * Video calls always get the incoming video text. For audio, the group text is used only when
     * the current session reports a conference call; with no session the plain audio text is used.
     */
    private fun changeCallText(isVideo: Boolean) {
        val context = com.zalrebex.project.MainApplication.mainContext
        val textId = if (isVideo) {
            res.StringRes.incomming_video_call
        } else {
            if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.isConferenceCall != true) {
                res.StringRes.incomming_audio_call
            } else {
                res.StringRes.incoming_group_call
            }
        }
        this.setCallText(context.getString(textId))
    }

    /**
     * The banner is looked up afresh on each call and is null when no activity instance or banner
     * exists, so every caller uses safe calls and skips the update.
     */
    fun getCallItemTopPanel(): CallItemTopPanel? {
        return MainActivity.getInstance()?.get()?.callItemTopPanel
    }

    /**
     * The text is stored even when it cannot be shown. While offline the waiting text is displayed
     * instead, and the stored text returns once connectionStatusChanged reports a connection.
     */
    fun setCallText(text: String) {
        callText = text
        if (isNetwork) {
            getCallItemTopPanel()?.customCanvasView?.setTimeText(callText.toString())
        } else {
            com.zalrebex.project.core.utils.Log.i(TAG, "connectionStatusChanged -> START")
            getCallItemTopPanel()?.customCanvasView?.setTimeText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.waiting_network
            )
            )
        }
    }


    /**
     * Lets code off the main thread, such as the clock task, update the banner by posting onto the
     * main dispatcher; a null text is dropped.
     */
    fun setCallTextMainThread(text: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            text?.let {
                setCallText(it)
            }
        }
    }

    /**
     * Schedules a task that runs every second: it stops itself when the session is gone, shows a
     * hold text while either side holds, and otherwise writes the elapsed time.
     */
    private fun startTimer() {
        if (isTimerRunning) return
        isTimerRunning = true
        mTimerInCall = ZangiTimer("Timer In Call")
        val mTimerTaskInCall =
            object : TimerTask() {
                override fun run() {
                    // With no session the task calls clearTimer, which also resets the saved start
                    // time, so the clock stops itself.
                    if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession() == null) {
                        clearTimer()
                        return
                    }
                    // Local hold is checked before remote hold. While on hold the clock is
                    // replaced by the hold text but keeps counting from startedTime, so the time
                    // jumps ahead once the hold ends.
                    if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.isLocalHold == true
                    ) {
                        setCallTextMainThread(
                            com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_on_hold
                            )
                        )
                    } else if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.isRemoteHold == true
                    ) setCallTextMainThread(
                        com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.is_on_anoter_call_hold
                        )
                    ) else {
                        // Elapsed time is the boot clock minus the start time. For 125000 ms,
                        // minutes are 2 and seconds are 125 minus 120, so 5, giving "02:05". Hours
                        // are not split out, so 100 minutes shows as "100:00".
                        updatedTime = android.os.SystemClock.elapsedRealtime() - startedTime
                        val timeString = java.lang.String.format(
                            "%02d:%02d",
                            java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(updatedTime),
                            java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(updatedTime) -
                                    java.util.concurrent.TimeUnit.MINUTES.toSeconds(
                                        java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                                    )
                        )

                        // View changes run on the main thread and only while the banner exists and
                        // is shown; each tick stops the blinking that showCallInfo starts for
                        // unanswered calls.
                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                            if (getCallItemTopPanel() != null && getCallItemTopPanel()?.isShow() == true) {
                                getCallItemTopPanel()?.stopBlingAnimation()
                                // startedTime is read again here; if it is -1 the clock shows
                                // "00:00" rather than a time measured from -1.
                                setCallText(if (startedTime == -1L) "00:00" else timeString)
                            }
                        }
                    }
                }
            }
        // Stores the local task in the field so clearTimer can cancel it.
        this.mTimerTaskInCall = mTimerTaskInCall
        mTimerInCall?.run {
            purge()
            // A delay of 0 and a period of 1000 ms make the first tick run at once, then once a
            // second.
            schedule(mTimerTaskInCall, 0, 1000)
        }
    }

    /**
     * Cancels the timer and its task, saves -1 as the start time so the next startedTime read
     * falls back to the session, and clears the flag so startTimer can run again. With no timer or
     * task yet, the null-safe calls are skipped and only the saved value and flag are reset.
     */
    fun clearTimer() {
        mTimerInCall?.run {
            purge()
            cancel()
        }
        mTimerTaskInCall?.cancel()
        com.zalrebex.project.core.services.impl.ZangiConfigurationService.putLong("TIMER_VALUE", -1L, true)
        isTimerRunning = false
    }

    /**
     * A restored connection puts the stored text back at once; a loss shows the waiting text only
     * if it still holds after the delayed check.
     */
    fun connectionStatusChanged(hasNet: Boolean) {
        com.zalrebex.project.core.utils.Log.i(TAG, "connectionStatusChanged -> START$hasNet")
        // With no current session only a restored connection is recorded in isNetwork.
        if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession() == null) {
            if (hasNet) isNetwork = true
            return
        }

        if (hasNet) {
            isNetwork = true
            getCallItemTopPanel()?.customCanvasView?.setTimeText(callText)
        } else {
            isNetwork = false
            // Re-checks the connection after 5 seconds before showing the waiting text
            com.zalrebex.project.MainApplication.mainHandler.postDelayed(
                {
                    // After 5000 ms nothing happens if a connection was reported meanwhile. If
                    // still offline but signaling is registered, the state is set back to online
                    // and the stored text returns; otherwise the waiting text is shown.
                    if (!isNetwork) if (com.zalrebex.project.core.services.impl.SignalingService.isRegistered) {
                        isNetwork = true
                        getCallItemTopPanel()?.customCanvasView?.setTimeText(callText)
                    } else {
                        getCallItemTopPanel()?.customCanvasView?.setTimeText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.waiting_network
                        )
                        )
                    }
                }, 5000
            )
        }
    }

    /**
     * Handles events once the session is accepted: ended, answering-closed and no-audio events
     * stop the clock and write the matching final text; other event types are ignored.
     */
    fun processUIEventInCall(args: com.zalrebex.project.core.events.ZangiUIEventArgs) {
        com.zalrebex.project.core.utils.Log.i(TAG, "processUIEventInCall  ---->  ${args.eventType}")

        when (args.eventType) {
            com.zalrebex.project.core.events.ZangiUIEventTypes.TERMINATED -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_end))
            }

            com.zalrebex.project.core.events.ZangiUIEventTypes.CLOSE_ANSWERING_INCOMING -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_failed)
                )
            }

            com.zalrebex.project.core.events.ZangiUIEventTypes.NO_AUDIO -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_failed)
                )
            }

            else -> {}
        }
    }

    /**
     * Handles events for an unanswered incoming call; a null argument is ignored, and terminated
     * and busy share the ended text.
     */
    fun processUIEventIncoming(args: com.zalrebex.project.core.events.ZangiUIEventArgs?) {
        if (args == null) {
            return
        }

        com.zalrebex.project.core.utils.Log.i(TAG, "processUIEventIncoming  ---->  ${args.eventType}")
        when (args.eventType) {
            com.zalrebex.project.core.events.ZangiUIEventTypes.TERMINATED, com.zalrebex.project.core.events.ZangiUIEventTypes.BUSY -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_end))
            }

            com.zalrebex.project.core.events.ZangiUIEventTypes.FAILED -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_failed)
                )
            }

            else -> {}
        }
    }

    /**
     * Handles events for an outgoing call; every ending event here stops the clock, and only
     * RINGING changes text without touching it.
     */
    fun processUIEventOutGoing(args: com.zalrebex.project.core.events.ZangiUIEventArgs?) {
        if (args == null) {
            return
        }

        com.zalrebex.project.core.utils.Log.i(TAG, "processUIEventOutGoing  ----> ${args.eventType}")
        when (args.eventType) {
            com.zalrebex.project.core.events.ZangiUIEventTypes.TERMINATED -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_end)
                )
            }

            com.zalrebex.project.core.events.ZangiUIEventTypes.NOCREDIT -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_end)
                )
            }

            com.zalrebex.project.core.events.ZangiUIEventTypes.REQUEST_TIME_OUT -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_end)
                )
            }

            com.zalrebex.project.core.events.ZangiUIEventTypes.UNAVAILABLE -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_end)
                )
            }

            // RINGING is acted on only with a session. For VoIP calls to a number that is not
            // short, the call-out text is appended after the ringing text.
            com.zalrebex.project.core.events.ZangiUIEventTypes.RINGING -> {
                if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession() != null) {
                    if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.isVoipCall == true
                    ) {
                        var outCall: String? = ""
                        if (!com.zalrebex.project.core.utils.ZangiEngineUtils.isShortNumber(com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.dialNumber ?: "")) {
                            outCall = com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_out
                            )
                        }
                        setCallText(
                            com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.ringing_txt
                            ) +
                                    " " + outCall
                        )
                    } else {
                        setCallText(
                            com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.ringing_txt
                            )
                        )
                    }
                    // Keeps the ringing text from being replaced by the calling text in later
                    // showCallInfo calls, until the next event for this session clears the flag.
                    isRunning = true
                }
            }

            com.zalrebex.project.core.events.ZangiUIEventTypes.CLOSE_CALL_RESULT -> {
                clearTimer()
                setCallText(com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_failed)
                )
            }

            else -> {}
        }
    }

    /**
     * Drops broadcasts with no embedded args, no session id or no session UI object. Only events
     * whose session id equals the current call id are acted on; others are just logged.
     */
    fun registerSignalingEvent(intent: android.content.Intent?) {
        val args = intent?.getParcelableExtra<com.zalrebex.project.core.events.ZangiUIEventArgs>(com.zalrebex.project.core.events.ZangiUIEventArgs.EXTRA_EMBEDDED)
        com.zalrebex.project.core.utils.Log.i(TAG, "event args")
        if (args == null) {
            com.zalrebex.project.core.utils.Log.e(TAG, "Invalid event args")
            return
        }
        val sessionId = args.sessionId
        if (sessionId == null) {
            com.zalrebex.project.core.utils.Log.e(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=$sessionId")
            return
        }
        if (args.avsessionUi == null) {
            com.zalrebex.project.core.utils.Log.e(TAG, "PING-PONG OnRtmpEvent onReceive sessionUI is null")
            return
        }
        com.zalrebex.project.core.utils.Log.i(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=$sessionId")
        com.zalrebex.project.core.utils.Log.i(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId=${com.zalrebex.project.core.signal.AVSession.getCallId()}")
        if (com.zalrebex.project.core.signal.AVSession.getCallId() != null && com.zalrebex.project.core.signal.AVSession.getCallId() == sessionId) {
            com.zalrebex.project.core.utils.Log.i(TAG, "EventType = ${args.eventType}")
            isRunning = false
            when (args.eventType) {
                com.zalrebex.project.core.events.ZangiUIEventTypes.AUDIO -> {
                    // AUDIO starts the clock only when the session is already accepted; repeated
                    // AUDIO events are ignored by the running flag in startTimer.
                    startCallTimer()
                }

                com.zalrebex.project.core.events.ZangiUIEventTypes.RESULT_CALL -> {
                    // RESULT_CALL is treated as the connection returning, so the stored text
                    // replaces any waiting text.
                    connectionStatusChanged(true)
                }

                else -> {}
            }
            com.zalrebex.project.core.utils.Log.e(TAG, "currentInviteProcessor processInviteEvent(args) called")
            // Accepted sessions are checked first, then incoming ones; everything else, including
            // the case with no session, goes to the outgoing handler.
            if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession() != null && com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.isAccepted == true) {
                processUIEventInCall(args)
            } else if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.isIncoming == true) {
                processUIEventIncoming(args)
            } else {
                processUIEventOutGoing(args)
            }
        } else {
            com.zalrebex.project.core.utils.Log.i(TAG, "PING-PONG OnRtmpEvent onReceive NOT EQUALS")
        }
    }

    /**
     * Fills the banner for the current session; without a session nothing changes.
     */
    fun showCallInfo() {
        com.zalrebex.project.core.utils.Log.i(TAG, "PING-PONG OnRtmpEvent showCallInfo")
        val currentSession = com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()
        if (currentSession == null) {
            return
        }

        var callName: String? = null
        // Conference names come from the recent entry's group, then the stored group found by room
        // id; when neither gives a name, "Group Call..." is used.
        if (currentSession.isConferenceCall) {
            val group: com.zalrebex.project.core.model.sms.Group? = currentSession.zangiRecent?.group
            if (group != null) {
                callName = group.filedName
            } else {
                val group1 = com.zalrebex.project.core.services.impl.StorageService.getGroup(currentSession.roomId)
                if (group1 != null) {
                    callName = group1.filedName
                }
                callName = if (callName != null && group1?.filedName != "") group1?.filedName else "Group Call..."
            }
        }

        val dialNumber = currentSession.dialNumber
        var contact: com.zalrebex.project.core.model.contact.Contact? = null
        contact = com.zalrebex.project.core.services.impl.ContactsManager.getContactByNumber(dialNumber)

        // Name priority is the conference name, then the contact name for the dialed number, then
        // an empty string.
        var num: String = callName ?: contact?.name ?: ""
        // For a one-to-one call with no name yet, the display name from the cached or fetched
        // profile wins, then the contact email when email display is turned on, and finally the
        // locale-formatted number.
        if (android.text.TextUtils.isEmpty(num) && !currentSession.isConferenceCall) {
            var profile = com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl.getInstance()
                .getProfileFromMap(com.zalrebex.project.utils.ProjectUtils.getPlusNumberFromJid(dialNumber))
            if (profile == null) {
                profile = com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl.getInstance().getUserProfile(
                    com.zalrebex.project.utils.ProjectUtils.getPlusNumberFromJid(dialNumber)
                )
            }
            if (profile != null && !android.text.TextUtils.isEmpty(profile.displayName)) {
                num = profile.displayName!!
            } else if (!android.text.TextUtils.isEmpty(
                    currentSession.contactEmail
                ) && com.zalrebex.project.core.utils.Constants.IS_DISPLAY_EMAIL_TURN_ON
            ) {
                num = currentSession.contactEmail!!
            } else {
                num = com.zalrebex.project.utils.ProjectUtils.localeFormatNumber(dialNumber)!!
            }
        }

        // An unanswered incoming call shows the incoming text for video or audio.
        if (!currentSession.isAccepted && currentSession.isIncoming) {
            changeCallText(currentSession.isCallStartFromVideo)
        }

        // An unanswered outgoing call shows the calling text only before any ringing event;
        // non-short VoIP numbers also get the call-out text.
        if (!currentSession.isAccepted && !currentSession.isIncoming && !isRunning) {
            if (!com.zalrebex.project.core.utils.ZangiEngineUtils.isShortNumber(dialNumber) && currentSession.isVoipCall) {
                setCallText(
                    com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.calling
                    ) +
                            " " + com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.call_out
                    )
                )
            } else {
                setCallText(
                    com.zalrebex.project.MainApplication.mainContext.getString(res.StringRes.calling
                    )
                )
            }
        }
        getCallItemTopPanel()?.changeMuteButtonIcon(currentSession.isMuted)
        changeCallIcon(currentSession.isCallStartFromVideo)
        getCallItemTopPanel()?.customCanvasView?.setNameText(num)
        // Blinking is started only for unanswered calls; the first clock tick stops it.
        if (!currentSession.isAccepted) getCallItemTopPanel()?.startBlingAnimation()
    }

    /**
     * Starts the clock only for an accepted session; otherwise it does nothing.
     */
    fun startCallTimer() {
        if (com.zalrebex.project.core.signal.AVSession.getCurrentAvSession() != null && com.zalrebex.project.core.signal.AVSession.getCurrentAvSession()?.isAccepted == true
        ) {
            startTimer()
        }
    }
}
