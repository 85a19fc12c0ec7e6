/*
 * Tests the app's broadcast receivers under Robolectric. One test launches the app, observes three
 * conversation-update events on NotificationCenter, sends the time-zone, date and time broadcasts,
 * and then idles the main looper so they are delivered. The other test calls FirstLoginReceiver
 * directly to show that the first-login flag is cleared only when the screen service's arguments
 * carry the from-login flag. tearDown removes the observer and clears those shared arguments so
 * that neither carries over into another test.
 */
package com.zalrebex.project

import android.content.Intent
import android.os.Looper
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        NotificationCenter.removeObserver(this)
        Engine.getInstance().screenService.getArguments().clear()
    }

    @Test
    fun dateTimeAndTimeZoneChangesPostTheirEvents() {
        Launcher.launch()
        val events = mutableListOf<NotificationType>()
        for (type in listOf(NotificationType.UPDATE_DATE_IN_CONVERSATION, NotificationType.UPDATE_TIME_IN_CONVERSATION, NotificationType.UPDATE_TME_ZONE)) {
            NotificationCenter.addObserver(this, type) { events += type }
        }
        for (action in listOf(Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED)) {
            app.sendBroadcast(Intent(action))
        }
        // Nothing is recorded until the looper runs. The expected order follows the broadcasts,
        // not the order in which the observers were added: time zone first, then date, then time.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(NotificationType.UPDATE_TME_ZONE, NotificationType.UPDATE_DATE_IN_CONVERSATION,
            NotificationType.UPDATE_TIME_IN_CONVERSATION), events)
    }

    @Test
    fun theFirstLoginFlagIsClearedOnceTheScreensCameFromLogin() {
        ZangiConfigurationService.putBoolean("IS_FROM_FIRST_LOGIN", true, true)
        FirstLoginReceiver().onReceive(app, Intent())
        // Without the from-login argument the flag must stay set. Reading it with default false
        // means a removed key would also fail this check.
        assertTrue(ZangiConfigurationService.getBoolean("IS_FROM_FIRST_LOGIN", false))

        Engine.getInstance().screenService.getArguments().putBoolean("com.zalrebex.dial.fromLogin", true)
        FirstLoginReceiver().onReceive(app, Intent())
        // Reading with default true means the check passes only if the flag was set to false or
        // removed.
        assertFalse(ZangiConfigurationService.getBoolean("IS_FROM_FIRST_LOGIN", true))
    }
}
