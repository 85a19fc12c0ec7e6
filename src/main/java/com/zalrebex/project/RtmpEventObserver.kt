/*
 * Handles RTMP signaling events by logging each one, then passing its data as an Intent to the
 * call top panel manager.
 */
package com.zalrebex.project

import android.content.Intent
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.managers.CallTopPanelControllerManager

object RtmpEventObserver : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        Log.i(ConversationManager.TAG, "PING-PONG OnRtmpEvent onReceive")
        // A null is passed through, but data that is not an Intent makes the cast throw.
        CallTopPanelControllerManager.registerSignalingEvent(data as Intent?)
    }
}
