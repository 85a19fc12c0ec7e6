package com.zalrebex.project.call

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.signal.AVSession

/** Helpers behind the call and copy actions of the app's menus. */
object CallHelper {

    /** Puts text on the clipboard under label and tells the user it was copied. */
    @JvmStatic
    fun CopyToClipboard(activity: Activity?, label: String, text: String?) {
        val context = activity ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text ?: ""))
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    /** The next call is a video call. */
    @Volatile
    private var video = false

    /** Makes the next call (makeCall, zangiOut) a video call or a voice call. */
    @JvmStatic
    fun callVideo(isVideo: Boolean) {
        video = isVideo
    }

    /** Calls a user of the app (by number, or by e-mail address when email is given) and shows the call screen. */
    @JvmStatic
    fun makeCall(activity: Activity?, number: String?, email: String?) = call(activity, number, email, false)

    /** Calls number out of the app, through its VoIP service, and shows the call screen. */
    @JvmStatic
    fun zangiOut(activity: Activity?, number: String?, email: String?) = call(activity, number, email, true)

    /** No call while another is on or without the server: the user is told so. */
    private fun call(activity: Activity?, number: String?, email: String?, outCall: Boolean) {
        val isVideo = video
        video = false
        val context = activity ?: return
        if (number.isNullOrEmpty()) return
        if (AVSession.size > 0) {
            Toast.makeText(context, R.string.is_on_anoter_call, Toast.LENGTH_SHORT).show()
            return
        }
        if (!SignalingService.isRegistered) {
            Toast.makeText(context, R.string.not_connected_system_error, Toast.LENGTH_SHORT).show()
            return
        }
        AVSession.makeCall(number, email, isVideo, outCall)
        Engine.getInstance().screenService.showCallScreen()
    }
}
