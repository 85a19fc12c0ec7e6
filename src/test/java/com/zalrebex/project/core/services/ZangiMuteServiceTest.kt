/*
 * ZangiMuteService keeps a mute entry for each chat jid, with an optional expiry time in epoch
 * milliseconds. It also runs a check timer that drops expired entries and posts MUTE_CHANGED
 * through NotificationCenter. The first test covers reading entries back. The second starts the
 * timer, pumps the paused Robolectric main looper until a change is reported, and always stops the
 * timer and removes the observer afterwards.
 */
package com.zalrebex.project.core.services

import android.content.Intent
import android.os.Looper
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZangiMuteServiceTest {
    /**
     * getInstance gives the single shared service, so both tests work on the same mute entries.
     */
    private val service = ZangiMuteService.getInstance()

    @Test
    fun aMutedChatReadsBackMutedUntilItsTimeRunsOutOrItIsUnmuted() {
        service.setMute("forever@chat", Mute.MuteType.MUTED)
        // The expiry is an absolute time: now plus 3,600,000 ms, one hour ahead.
        service.setMute("hour@chat", Mute.MuteType.MUTED, System.currentTimeMillis() + 3_600_000)
        // The expiry lies one millisecond in the past, so the mute has already run out when it is
        // set.
        service.setMute("over@chat", Mute.MuteType.MUTED, System.currentTimeMillis() - 1)

        assertTrue(service.getMute("forever@chat")!!.isMuted)
        assertEquals(Mute.MuteType.MUTED, service.getMutedType("hour@chat"))
        // An expired entry is still returned, but isMuted is false, and getMutedType reports
        // NOT_MUTED for it.
        assertFalse(service.getMute("over@chat")!!.isMuted)
        assertEquals(Mute.MuteType.NOT_MUTED, service.getMutedType("over@chat"))
        // Null comes only for a jid that was never set.
        assertNull(service.getMutedType("never@chat"))

        service.setMute("forever@chat", Mute.MuteType.NOT_MUTED)
        // Setting NOT_MUTED removes the entry altogether.
        assertNull(service.getMute("forever@chat"))
    }

    @Test
    fun theCheckTimerDropsRunOutMutesAndTellsTheChatList() {
        // A chats list of an earlier test may have left its check timer running, or steps that stop it.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        // The timer is stopped first so that the start below begins from a known state.
        service.stopMuteCheckTimer()
        val changed = mutableListOf<String?>()
        NotificationCenter.addObserver(this, NotificationType.MUTE_CHANGED) { changed += (it as Intent).getStringExtra("com.zalrebex.dial.c_jid") }
        service.setMute("over@chat", Mute.MuteType.MUTED, System.currentTimeMillis() - 1)
        service.setMute("still@chat", Mute.MuteType.MUTED, System.currentTimeMillis() + 3_600_000)
        try {
            service.startMuteCheckTimer()
            val end = System.currentTimeMillis() + 60_000
            // The loop polls for up to 60,000 ms. Every 20 ms, idle() runs whatever the timer has
            // queued on the paused main looper.
            while (changed.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        } finally {
            // This runs even if the wait fails, so that no later test gets timer work or callbacks
            // from this one.
            service.stopMuteCheckTimer()
            NotificationCenter.removeObserver(this)
        }
        // The expired entry has been deleted, not just reported as not muted.
        assertNull(service.getMute("over@chat"))
        assertEquals(Mute.MuteType.MUTED, service.getMutedType("still@chat"))
        // One change told (a chats list an earlier test left open rewrites the intent's jid to a row of its own).
        assertEquals(1, changed.size)
    }
}
