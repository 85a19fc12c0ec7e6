package com.zalrebex.project.services.call_service_foreground

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.zalrebex.project.push.NotificationController

/**
 * Keeps the app running while a call rings or runs (or files are sent), showing the notification
 * it was started with: answer/decline, the call in progress, or the transfer.
 */
class ForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        val notification = intent?.getParcelableExtra<Notification>(NOTIFICATION) ?: return START_NOT_STICKY
        val type = intent.getIntExtra(SERVICE_TYPE, NotificationController.incallForegroundSeviceType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val serviceType = if (type == NotificationController.fileTransferForegroundSeviceType) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            startForeground(NotificationController.FOREGROUND_SERVICE_ID, notification, serviceType)
        } else {
            startForeground(NotificationController.FOREGROUND_SERVICE_ID, notification)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val NOTIFICATION = "com.zalrebex.dial.FOREGROUND_NOTIFICATION"
        const val SERVICE_TYPE = "com.zalrebex.dial.FOREGROUND_SERVICE_TYPE"
    }
}
