package com.zalrebex.project.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * Some makers stop apps in the background unless the user lets them start on their own. On such
 * a device the app asks once to allow it and opens the maker's autostart page.
 */
class ProtectedAppHandler private constructor() {

    /** Asks once, on a device whose maker has an autostart page the system knows, to allow autostart. */
    fun showAutostartOption(activity: Activity?) {
        if (activity == null || activity.isFinishing || ZangiConfigurationService.getBoolean(AUTOSTART_ASKED, false)) {
            return
        }
        val page = AUTOSTART_PAGES
            .filter { it.first.equals(Build.MANUFACTURER, ignoreCase = true) }
            .map { Intent().setComponent(it.second) }
            .firstOrNull { activity.packageManager.resolveActivity(it, 0) != null } ?: return
        ZangiConfigurationService.putBoolean(AUTOSTART_ASKED, true, true)
        AlertDialogUtils.showAlertWithMessage(
            activity, R.string.app_name, R.string.autostart_dialog_message, R.string.go_to_settings, R.string.cancel,
            { _, _ -> activity.startActivity(page) }, null, true
        )
    }

    companion object {
        private const val AUTOSTART_ASKED = "AUTOSTART_ASKED"
        private val AUTOSTART_PAGES = listOf(
            "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            "letv" to ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
        )

        val instance = ProtectedAppHandler()
    }
}
