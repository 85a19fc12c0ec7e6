package com.zalrebex.project

import android.app.Activity
import com.zalrebex.project.screens.ScreenService
import java.lang.ref.WeakReference

/** The app's engine: the screen service that opens screens, and the activity on top. */
class Engine private constructor() {

    val screenService = ScreenService()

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
