package com.zalrebex.project.core.fileWorker

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import com.zalrebex.project.services.call_service_foreground.ForegroundService

/** Starts and stops a foreground service (serviceClass) with the notification it shows. */
class ZServiceController<T : Service>(private val serviceClass: Class<T>) {

    /** serviceType: NotificationController's file transfer, answer/decline or in-call type. */
    fun startService(context: Context, notification: Notification, serviceType: Int) {
        val intent = Intent(context, serviceClass)
            .putExtra(ForegroundService.NOTIFICATION, notification)
            .putExtra(ForegroundService.SERVICE_TYPE, serviceType)
        context.startForegroundService(intent)
    }

    fun stopService(context: Context) {
        context.stopService(Intent(context, serviceClass))
    }
}
