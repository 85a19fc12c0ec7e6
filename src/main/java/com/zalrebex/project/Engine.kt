package com.zalrebex.project

import android.app.Activity
import com.zalrebex.project.screens.ScreenService
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import java.lang.ref.WeakReference

/** The app's engine: the screen service that opens screens, and the activity on top. */
class Engine private constructor() {

    val screenService = ScreenService()

    /** The app's recorder and player of voice messages. */
    val recordService = MediaRecordAndPlay()

    private var currentActivity: WeakReference<Activity>? = null

    /** Called as activities come to the front and go away. */
    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity?.let { WeakReference(it) }
    }

    companion object {
        private val instance = Engine()

        @JvmStatic
        fun getInstance(): Engine = instance

        /** The activity the user sees, if any. */
        @JvmStatic
        fun getCurrentActivity(): Activity? = instance.currentActivity?.get()
    }
}
