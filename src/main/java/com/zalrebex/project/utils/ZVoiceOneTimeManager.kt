/*
 * Keeps a single one-time voice overlay window over an activity. Callers must call configure first
 * to store the activity, message, list position and delegate; all except position are held as weak
 * references. show then builds a VoiceOneTimeLayout and adds it to the activity's WindowManager.
 * hide, which the layout's close button triggers, removes it and tells the delegate to delete the
 * voice for incoming messages or stop it otherwise. isCreated guards both, so repeated show or
 * hide calls do nothing.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.removeFromSuperview
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.voice.ui.VoiceOneTimeLayout
import java.lang.ref.WeakReference

object ZVoiceOneTimeManager {
    private const val TAG = "ZVoiceOneTimeManager"

    private var containerView: WeakReference<VoiceOneTimeLayout>? = null
    private var message: WeakReference<ZangiMessage>? = null
    /**
     * Stays -1 until configure sets it.
     */
    private var position = -1
    var isCreated = false
    private var activity: WeakReference<AppCompatActivity>? = null
    private var delegate: WeakReference<ZVoiceOneTimeManagerDelegate>? = null

    fun configure(activity: AppCompatActivity?, message: ZangiMessage, position: Int, delegate: ZVoiceOneTimeManagerDelegate?) {
        this.activity = WeakReference(activity)
        this.delegate = WeakReference(delegate)
        this.message = WeakReference(message)
        this.position = position
    }

    fun hide() {
        if (!isCreated) return
        isCreated = false
        containerView?.get()?.removeBlurEffect()
        containerView?.get()?.let {
            it.removeFromSuperview()
        }
        // The view is detached from its parent and then removed from the window manager; removal
        // failures are logged, not rethrown.
        val windowManager = activity?.get()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (containerView != null && windowManager != null) {
            try {
                windowManager.removeView(containerView?.get())
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }
        }
        containerView = null
        // An incoming one-time voice is deleted on close; for any other message, playback is only
        // stopped.
        if (message?.get()?.isIncoming() == true) {
            delegate?.get()?.deleteVoice()
        } else {
            delegate?.get()?.stopVoice()
        }
    }

    fun show() {
        if (isCreated) {
            return
        }

        isCreated = true
        val windowManager = activity?.get()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val winParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT)
        winParams.gravity = Gravity.TOP
        activity?.get()?.let {
            // Requires configure to have stored a message that is still reachable; otherwise the
            // !! throws NullPointerException.
            containerView = WeakReference(VoiceOneTimeLayout(it, message?.get()!!, position))
            containerView?.get()?.closeButton?.setOnClickListener {
                hide()
            }
            windowManager?.addView(containerView?.get(), winParams)
        }
    }
}
