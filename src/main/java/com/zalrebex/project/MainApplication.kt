package com.zalrebex.project

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.core.data.passCodeData.PassCodeData
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.map.IMapKit
import com.zalrebex.project.map.IZMapView
import com.zalrebex.project.managers.PassCodeManager
import com.zalrebex.project.push.DeviceServices
import com.zalrebex.project.push.IPushKit
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.CrashReport
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's base: the app-wide context, handler and executors, and the start-up duties. MainApp
 * gives the identity and the device's services.
 */
abstract class MainApplication : Application() {

    abstract fun getApplicationId(): String?
    abstract fun getVersionCode(): Int
    abstract fun getVersionName(): String
    abstract fun getAvailableService(context: Context): DeviceServices
    abstract fun deviceName(): String
    abstract fun osVersion(): String
    abstract fun getMapViewFactory(typePush: DeviceServices): IZMapView?
    abstract fun getMapFactory(typePush: DeviceServices): IMapKit?
    abstract fun getPushFactory(typePush: DeviceServices): IPushKit?

    private var pushKit: IPushKit? = null
    private var mapKit: IMapKit? = null

    /** Activities started and not yet stopped: 0 means the app is in the background. */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        sharedInstance = this
        mainContext = applicationContext
        // A crash is kept for the crash report, which goes out on the next start.
        CrashReport.startDetectCrashes()
        CrashReport.sendCrashToServer()
        val services = getAvailableService(this)
        pushKit = getPushFactory(services)
        mapKit = getMapFactory(services)
        // The pass code lock: its stores, and the manager that the background and foreground events reach.
        PassCodeController.injectPassCodeData()
        PassCodeController.injectPassCode(PassCodeManager().also { it.inject(PassCodeData()) })
        // Date, time and time-zone changes, while the app runs.
        val timeChanges = IntentFilter(Intent.ACTION_DATE_CHANGED)
        timeChanges.addAction(Intent.ACTION_TIME_CHANGED)
        timeChanges.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        registerReceiver(DateTimeChangeReceiver(), timeChanges)
        // Call events reach the in-call panel.
        NotificationCenter.addObserver(this, NotificationType.RTMP_EVENT, RtmpEventObserver)
        // The voice player's events reach the chat screen and the voice panel.
        NotificationCenter.addObserver(this, NotificationType.VOICE_PLAY, VoicePlayObserver)
        NotificationCenter.addObserver(this, NotificationType.VOICE_PAUSE, VoicePauseObserver)
        NotificationCenter.addObserver(this, NotificationType.VOICE_PLAY_FINISH, VoiceFinishObserver)
        NotificationCenter.addObserver(this, NotificationType.VOICE_PLAY_80_PERCENT, VoiceFinish80PercentObserver)
        NotificationCenter.addObserver(this, NotificationType.VOICE_PLAY_PANEL_CLOSE, VoicePanelCloseObserver)
        NotificationCenter.addObserver(this, NotificationType.VOICE_TIME_CHANGE, VoiceTimeChangeObserver)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) {
                    RegistrationService.onBackground = false
                    NotificationCenter.postNotificationName(NotificationType.BECOME_FOREGROUND, null)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) {
                    RegistrationService.onBackground = true
                    NotificationCenter.postNotificationName(NotificationType.BECOME_BACKGROUND, null)
                }
            }

            override fun onActivityResumed(activity: Activity) {
                Engine.getInstance().setCurrentActivity(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (Engine.getCurrentActivity() === activity) {
                    Engine.getInstance().setCurrentActivity(null)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    companion object {
        lateinit var sharedInstance: MainApplication
        lateinit var mainContext: Context
        val mainHandler = Handler(Looper.getMainLooper())
        /** Ordered background work, one task at a time. */
        val mainExecutor2: ExecutorService = Executors.newSingleThreadExecutor()
        /** Requests to the app's server. */
        val requestServiceExecutor: ExecutorService = Executors.newCachedThreadPool()
        /** Work handed to the call and messaging engine, one task at a time. */
        val projectWrapperExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        /** Independent background work. */
        val globalExecutor: ExecutorService = Executors.newCachedThreadPool()
    }
}
