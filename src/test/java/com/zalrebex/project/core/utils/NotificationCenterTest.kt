package com.zalrebex.project.core.utils

import android.os.Looper
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {
    private val owner = Any()
    private val other = Any()

    @After
    fun tearDown() {
        NotificationCenter.removeObserver(owner)
        NotificationCenter.removeObserver(other)
    }

    @Test
    fun deliversToTheObserversOfThePostedTypeOnly() {
        val got = mutableListOf<String>()
        NotificationCenter.addObserver(owner, NotificationType.MUTE_CHANGED) { got += "mute:$it" }
        NotificationCenter.addObserver(other, NotificationType.GROUP_KICK) { got += "kick:$it" }
        NotificationCenter.addObserver(other, { got += "many:$it" }, NotificationType.MUTE_CHANGED, NotificationType.CRASH)

        NotificationCenter.postNotificationName(NotificationType.MUTE_CHANGED, 7)
        NotificationCenter.postNotificationName(NotificationType.CRASH, null)

        assertEquals(listOf("mute:7", "many:7", "many:null"), got)
    }

    @Test
    fun addingTheSameOwnerAndTypeAgainReplacesTheCallback() {
        val got = mutableListOf<String>()
        NotificationCenter.addObserver(owner, NotificationType.MUTE_CHANGED) { got += "first" }
        NotificationCenter.addObserver(owner, NotificationType.MUTE_CHANGED) { got += "second" }

        NotificationCenter.postNotificationName(NotificationType.MUTE_CHANGED, null)

        assertEquals(listOf("second"), got)
    }

    @Test
    fun aRemovedOwnerGetsNothingMore() {
        val got = mutableListOf<Any?>()
        NotificationCenter.addObserver(owner, NotificationType.MUTE_CHANGED) { got += it }
        NotificationCenter.addObserver(owner, NotificationType.GROUP_KICK) { got += it }
        NotificationCenter.removeObserver(owner)

        NotificationCenter.postNotificationName(NotificationType.MUTE_CHANGED, 1)
        NotificationCenter.postNotificationName(NotificationType.GROUP_KICK, 2)

        assertEquals(emptyList<Any?>(), got)
    }

    @Test
    fun aPostFromAnotherThreadIsDeliveredOnTheMainThread() {
        val threads = mutableListOf<Thread>()
        NotificationCenter.addObserver(owner, NotificationType.MUTE_CHANGED) { threads += Thread.currentThread() }

        val poster = Thread { NotificationCenter.postNotificationName(NotificationType.MUTE_CHANGED, null) }
        poster.start()
        poster.join()
        assertEquals(0, threads.size)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, threads.size)
        assertSame(Looper.getMainLooper().thread, threads[0])
    }
}
