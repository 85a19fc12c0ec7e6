package com.zalrebex.project.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

private const val MIUI_PERMISSION_DIALOG_SHOWN = "MIUI_PERMISSION_DIALOG_SHOWN"

/** True on Xiaomi's MIUI, which names its version in a system property. */
fun isMIUI(): Boolean {
    return try {
        val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        !(get.invoke(null, "ro.miui.ui.version.name") as String?).isNullOrEmpty()
    } catch (e: Exception) {
        false
    }
}

/**
 * On MIUI, asks once to allow the app to show its call screen over the lock screen and from the
 * background, which MIUI blocks until the user allows it; OK opens MIUI's permission page for the
 * app.
 */
fun showXiaomiPermissionDialog(activity: Activity?) {
    if (activity == null || activity.isFinishing || !isMIUI()
        || ZangiConfigurationService.getBoolean(MIUI_PERMISSION_DIALOG_SHOWN, false)
    ) {
        return
    }
    ZangiConfigurationService.putBoolean(MIUI_PERMISSION_DIALOG_SHOWN, true, true)
    AlertDialogUtils.showAlertWithMessage(
        activity, R.string.app_name, R.string.miui_permission_dialog_message, R.string.go_to_settings, R.string.cancel,
        { _, _ -> openMiuiPermissionEditor(activity) }, null, true
    )
}

private fun openMiuiPermissionEditor(activity: Activity) {
    val editor = Intent("miui.intent.action.APP_PERM_EDITOR")
        .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        .putExtra("extra_pkgname", activity.packageName)
    try {
        activity.startActivity(editor)
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
