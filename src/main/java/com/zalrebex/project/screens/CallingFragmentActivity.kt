package com.zalrebex.project.screens

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.signal.CallViewManager

/**
 * The call screen. Only what the pass code lock asks of it is here yet: the live screen, whether
 * the call is still on it, and its picture-in-picture state. The call UI comes with the call engine.
 */
class CallingFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        CallViewManager.inPipMode = isInPictureInPictureMode
    }

    override fun onDestroy() {
        if (instance === this) {
            instance = null
            CallViewManager.inPipMode = false
        }
        super.onDestroy()
    }

    /** True until the call screen finishes. */
    fun isActivityIsActive(): Boolean = !isFinishing && !isDestroyed

    companion object {
        /** The live call screen, if there is one. */
        @SuppressLint("StaticFieldLeak")
        var instance: CallingFragmentActivity? = null
            private set
    }
}
