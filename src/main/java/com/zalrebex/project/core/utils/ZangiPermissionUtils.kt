package com.zalrebex.project.core.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The app's runtime permissions by request code: 1001 microphone (calls), 1009 camera and
 * microphone (video calls), 1007 photos (gallery), 1011 camera, 1003 the phone's contacts with notifications
 * (from Android 13), 1004 location. A request's answer comes back
 * through the activity's onRequestPermissionsResult, which hands it on here.
 */
object ZangiPermissionUtils {

    fun interface PermissionResult {
        fun onResult(permissions: Array<String>?, granted: Boolean)
    }

    private val pending = HashMap<Int, PermissionResult>()

    /**
     * True when the permissions of requestCode are held. Otherwise, when ask is set and context is
     * an activity, asks the user and returns false; result hears the answer.
     */
    @JvmStatic
    fun hasPermission(context: Context?, requestCode: Int, ask: Boolean, result: PermissionResult): Boolean {
        context ?: return false
        val permissions = permissionsFor(requestCode)
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        if (ask && context is Activity) {
            pending[requestCode] = result
            ActivityCompat.requestPermissions(context, permissions, requestCode)
        }
        return false
    }

    /** The user answered a request made by hasPermission. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val result = pending.remove(requestCode) ?: return
        result.onResult(permissions, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    private fun permissionsFor(requestCode: Int): Array<String> = when (requestCode) {
        1001 -> arrayOf(Manifest.permission.RECORD_AUDIO)
        1009 -> arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        1011 -> arrayOf(Manifest.permission.CAMERA)
        1007 -> if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        1003 -> if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS) else arrayOf(Manifest.permission.READ_CONTACTS)
        1004 -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        else -> emptyArray()
    }
}
