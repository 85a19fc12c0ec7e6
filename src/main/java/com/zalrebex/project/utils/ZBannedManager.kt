/*
 * Shows or removes a full-window BannedView overlay over the current activity, driven by a ban
 * timestamp persisted in ZangiConfigurationService. Setting ban stores the timestamp and calls
 * showOrHideBannedView, which moves to the main thread and adds the overlay when the timestamp is
 * nonzero or removes it when it is zero. Both the show and destroy paths check
 * BannedView.isVisible first, so repeated calls do not stack views or remove one twice.
 */
package com.zalrebex.project.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import com.zalrebex.project.MainActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.core.Categories.getLocalizedDescription
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread

object ZBannedManager {
    /**
     * The getter reads the persisted value on every access instead of the backing field, so the
     * ban survives restarts and reflects any other writer of that key.
     */
    var ban: Long = 0L
        get() = ZangiConfigurationService.getLong(Constants.ACCOUNT_HAS_BANNED_TIME, 0L)
        set(timestamp) {
            field = timestamp
            ZangiConfigurationService.putLong(Constants.ACCOUNT_HAS_BANNED_TIME, field, true).also { showOrHideBannedView() }
        }

    /**
     * Zero means not banned; any other timestamp, for example 1, counts as banned.
     */
    fun isBanned() = ban != 0L

    @SuppressLint("WrongConstant")
    private fun createWindowLayoutParams(): LayoutParams = LayoutParams().apply {
        gravity = Gravity.TOP or Gravity.LEFT
        format = PixelFormat.TRANSLUCENT
        type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }

    private fun showUpBannedView() {

        if (BannedView.isVisible) {
            return
        }
        // Falls back to the instance held by MainActivity; if neither exists, nothing is shown.
        val activity = Engine.getCurrentActivity()
            ?: MainActivity.getInstance()?.get() ?: return

        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val bannedView = BannedView(activity)
        val instance = activity.windowManager
        val params = createWindowLayoutParams()
        params.dimAmount = 0f
        params.flags = 520
        try {
            instance.addView(bannedView, params)
            BannedView.instance?.get()?.visibility = View.VISIBLE
        } catch (e: WindowManager.BadTokenException) {
            Log.e("ZBannedManager", e.message)
        }
    }

    fun onDestroyBannedView() {
        if (!BannedView.isVisible) {
            return
        }
        try {
            BannedView.instance?.get()?.visibility = View.GONE
            val activity = BannedView.instance?.get()?.context as? Activity
                ?: MainActivity.getInstance()?.get()
            activity?.windowManager?.removeViewImmediate(BannedView.instance?.get())
        } catch (e: Exception) {
            Log.e("ZBannedManager", getLocalizedDescription(e))
        }
        BannedView.instance = null
    }

    fun showOrHideBannedView() = mainThread {
        if (isBanned()) {
            showUpBannedView()
        } else {
            onDestroyBannedView()
        }
    }
}
