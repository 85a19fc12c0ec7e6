package com.zalrebex.project.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.push.NotificationController

/**
 * The call-back action of the missed-call notification: calls the number (Constants.CALLING_ACTION)
 * and goes; the call screen shows the call.
 */
class CallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(Constants.HIDE_MSG_NOTIFICATION_FROM_MISSED, false)) {
            NotificationController.removeMissedNotifications()
        }
        val number = intent.getStringExtra(Constants.CALLING_ACTION)
        if (!number.isNullOrEmpty()) {
            CallHelper.makeCall(this, number, null)
        }
        finish()
    }
}
