/*
 * Adds the UnLockAppView cover as a full-screen, opaque application window on the current
 * activity, and removes it again. UnLockAppView.instance is the one record of whether a cover
 * exists. showUpLockView returns early when a cover already exists or no usable activity is found.
 */
package com.zalrebex.project.screens.settings.passCode

import android.app.Activity
import android.graphics.PixelFormat
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.utils.Log

/** Puts the unlock view over the activity the user sees, as a window of its own, and takes it away. */
object ZUnLockManager {

    fun showUpLockView() {
        if (UnLockAppView.isVisible()) {
            return
        }
        // Falls back to MainActivity when Engine reports no current activity.
        val activity = Engine.getCurrentActivity() ?: MainActivity.getInstance()?.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.OPAQUE
        )
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        try {
            activity.windowManager.addView(UnLockAppView(activity), params)
        } catch (e: WindowManager.BadTokenException) {
            // UnLockAppView's init has already set instance, so a failed add must clear it;
            // otherwise isVisible would stay true and block every later cover.
            UnLockAppView.instance = null
            Log.e("ZUnLockManager", e.message)
        }
    }

    fun hideUnLockView() {
        val view = UnLockAppView.getInstance() ?: return
        try {
            (view.context as Activity).windowManager.removeViewImmediate(view)
        } catch (e: IllegalArgumentException) {
            Log.e("ZUnLockManager", e.message)
        }
        // Cleared even when the removal failed, so the next showUpLockView can add a new cover.
        UnLockAppView.instance = null
    }
}
