/*
 * Tests how a ban set on the test server through its /ban endpoint shows as BannedView over the
 * app, and how it goes when lifted with days=0. This is checked both at registration and while the
 * app is connected. The third test sets ZBannedManager.ban to -1 before launch, which the cover
 * shows as an account that can no longer use the app. tearDown sets ban back to 0 and idles the
 * main looper, so no ban state or pending work carries into the next test.
 */
package com.zalrebex.project.utils

import android.os.Looper
import com.zalrebex.project.Launcher
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.RegistrationService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZBannedManagerTest {
    @get:Rule
    val server = TestServer()

    @After
    fun tearDown() {
        ZBannedManager.ban = 0L
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBanTheServerHoldsCoversTheHomeScreenAtRegistrationAndLiftingItRemovesTheCover() {
        val me = server.signInApp()
        server.http("/ban?number=$me&days=2", null)
        Launcher.launch()
        waitFor("the ban's cover") { BannedView.isVisible }
        assertTrue(ZBannedManager.isBanned())
        // Fewer than 48 whole hours are left by then, which the cover counts as 1 whole day.
        val texts = Launcher.dump(BannedView.instance!!.get()!!)
        assertTrue(texts, texts.contains("This account can't use the app for 1 days"))

        // Lifted on the server: the next registration takes the cover away.
        server.http("/ban?number=$me&days=0", null)
        // Stopping and starting RegistrationService forces a fresh registration, which picks up
        // the lifted ban.
        RegistrationService.stop()
        RegistrationService.start()
        waitFor("the cover to go") { !BannedView.isVisible }
        // When the cover goes, BannedView also drops its instance.
        assertEquals(null, BannedView.instance)
    }

    @Test
    fun aBanSetWhileConnectedCoversTheAppAndLiftingItUncoversItWithoutARestart() {
        val me = server.signInApp()
        Launcher.launch()
        waitFor("the engine's registration") { RegistrationService.isConnected }
        server.http("/ban?number=$me&days=2", null)
        waitFor("the ban's cover") { BannedView.isVisible }
        server.http("/ban?number=$me&days=0", null)
        waitFor("the cover to go") { !BannedView.isVisible }
        // Lifting the ban while connected sets ZBannedManager.ban back to 0.
        assertEquals(0L, ZBannedManager.ban)
    }

    @Test
    fun anAccountBannedBeforeTheStartSeesTheCoverAtOnce() {
        ZBannedManager.ban = -1L
        Launcher.launch()
        assertTrue(BannedView.isVisible)
        assertTrue(Launcher.dump(BannedView.instance!!.get()!!).contains("This account can no longer use the app"))
    }
}
