package com.zalrebex.project.utils

import android.os.Looper
import com.zalrebex.project.Launcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZBannedManagerTest {
    @After
    fun tearDown() {
        ZBannedManager.ban = 0L
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBanCoversTheHomeScreenWithItsDurationAndLiftingItRemovesTheCover() {
        Launcher.launch()
        assertFalse(BannedView.isVisible)

        ZBannedManager.ban = System.currentTimeMillis() + 50 * 3600_000L
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ZBannedManager.isBanned())
        assertTrue(BannedView.isVisible)
        val texts = Launcher.dump(BannedView.instance!!.get()!!)
        assertTrue(texts, texts.contains("This account can't use the app for 2 days"))

        ZBannedManager.ban = 0L
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(BannedView.isVisible)
        assertEquals(null, BannedView.instance)
    }

    @Test
    fun anAccountBannedBeforeTheStartSeesTheCoverAtOnce() {
        ZBannedManager.ban = -1L
        Launcher.launch()
        assertTrue(BannedView.isVisible)
        assertTrue(Launcher.dump(BannedView.instance!!.get()!!).contains("This account can no longer use the app"))
    }
}
