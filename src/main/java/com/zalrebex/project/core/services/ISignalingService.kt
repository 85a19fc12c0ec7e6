package com.zalrebex.project.core.services

import com.zalrebex.project.core.signal.CallControlModel

/**
 * The app's call-signalling service: its start and stop, the connection's state and check phases
 * (how long the app waits for a connection before it tells the user), and the calls it takes in.
 */
interface ISignalingService {
    val firstCheckPhaseDuration: Long
    val firstCheckPhaseActualDuration: Long
    val isFirstCheckPhaseActual: Boolean
    val secondCheckPhaseDuration: Long
    val secondCheckPhaseActualDuration: Long
    val isSecondCheckPhaseActual: Boolean
    val isOnline: Boolean
    val isRegistered: Boolean

    fun updateLastCheckTimeMillis(isBackground: Boolean)
    fun start(): Boolean
    fun stop(): Boolean
    fun networkChange()
    fun wakeFromPush()
    fun onIncomingCall(callModel: CallControlModel)
    fun onFirstAudio(callId: String)
    fun sendBkgModeToServer()
    fun sendBkgModeToServer(isBackground: Boolean)
}
