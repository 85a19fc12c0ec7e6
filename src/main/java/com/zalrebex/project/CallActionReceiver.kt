package com.zalrebex.project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrebex.project.core.signal.AVSession

/** The decline button of the incoming-call notification: the ringing call is declined. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getBooleanExtra("action_decline", false)) {
            AVSession.getCurrentAvSession()?.hangUpCall()
        }
    }
}
