/*
 * Reacts to system date, time and time zone broadcasts by refreshing the shared calendars in
 * DateTimeUtils and posting a NotificationCenter event so conversations can update their dates and
 * times. Each action is tested in its own if, and every branch calls updateCalendars before it
 * posts. Only a time change also resets the fast date formatting, using the app's chosen language.
 */
package com.zalrebex.project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.utils.FastDataTimeUtils
import java.util.Locale

class DateTimeChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action is ignored.
        val action = intent.action ?: return
        if (action == Intent.ACTION_DATE_CHANGED) {
            DateTimeUtils.updateCalendars()
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_DATE_IN_CONVERSATION, null)
        }
        if (action == Intent.ACTION_TIME_CHANGED) {
            DateTimeUtils.updateCalendars()
            // The stored language code takes priority, and the value "default" means follow the
            // system: a stored "fr" gives Locale("fr"), while "default" gives the system locale's
            // language.
            val code = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, "default")
            val langCode = if (code == "default") Resources.getSystem().configuration.locale.language else code
            FastDataTimeUtils.resetFastDate(Locale(langCode))
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_TIME_IN_CONVERSATION, null)
        }
        if (action == Intent.ACTION_TIMEZONE_CHANGED) {
            DateTimeUtils.updateCalendars()
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_TME_ZONE, null)
        }
    }
}
