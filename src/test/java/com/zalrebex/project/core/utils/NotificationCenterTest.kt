/*
 * Exercises NotificationCenter's registry of callbacks, which is keyed by owner object and
 * notification type. It checks that a post reaches only the matching types, that registering the
 * same owner and type again replaces the callback, and that removing an owner drops all its types.
 * It also checks that a post from another thread is handed to the main looper. The registry is
 * static, so tearDown unregisters both owners after every test to keep callbacks from leaking into
 * the next one.
 */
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
        NotificationCenter.addObserver(owner, NotificationType.REPLACE_CALL_ID) { got += "mute:$it" }
        NotificationCenter.addObserver(other, NotificationType.UPDATE_DATE_IN_CONVERSATION) { got += "kick:$it" }
        // The vararg form registers one callback for several types at once. The expected list also
        // fixes the order for REPLACE_CALL_ID: owner's callback runs before other's.
        NotificationCenter.addObserver(other, { got += "many:$it" }, NotificationType.REPLACE_CALL_ID, NotificationType.CRASH)

        NotificationCenter.postNotificationName(NotificationType.REPLACE_CALL_ID, 7)
        // A null payload is passed through as is, so it is formatted as "many:null". The
        // UPDATE_DATE_IN_CONVERSATION callback never runs because that type is never posted.
        NotificationCenter.postNotificationName(NotificationType.CRASH, null)

        assertEquals(listOf("mute:7", "many:7", "many:null"), got)
    }

    @Test
    fun addingTheSameOwnerAndTypeAgainReplacesTheCallback() {
        val got = mutableListOf<String>()
        NotificationCenter.addObserver(owner, NotificationType.REPLACE_CALL_ID) { got += "first" }
        // The second registration for the same owner and type replaces the first, so only "second"
        // is recorded.
        NotificationCenter.addObserver(owner, NotificationType.REPLACE_CALL_ID) { got += "second" }

        NotificationCenter.postNotificationName(NotificationType.REPLACE_CALL_ID, null)

        assertEquals(listOf("second"), got)
    }

    @Test
    fun aRemovedOwnerGetsNothingMore() {
        val got = mutableListOf<Any?>()
        NotificationCenter.addObserver(owner, NotificationType.REPLACE_CALL_ID) { got += it }
        NotificationCenter.addObserver(owner, NotificationType.UPDATE_DATE_IN_CONVERSATION) { got += it }
        NotificationCenter.removeObserver(owner)

        NotificationCenter.postNotificationName(NotificationType.REPLACE_CALL_ID, 1)
        NotificationCenter.postNotificationName(NotificationType.UPDATE_DATE_IN_CONVERSATION, 2)

        assertEquals(emptyList<Any?>(), got)
    }

    @Test
    fun aPostFromAnotherThreadIsDeliveredOnTheMainThread() {
        val threads = mutableListOf<Thread>()
        NotificationCenter.addObserver(owner, NotificationType.REPLACE_CALL_ID) { threads += Thread.currentThread() }

        val poster = Thread { NotificationCenter.postNotificationName(NotificationType.REPLACE_CALL_ID, null) }
        poster.start()
        poster.join()
        // Nothing runs on the posting thread itself; the callback is only queued, so the list
        // stays empty until the main looper is idled.
        assertEquals(0, threads.size)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, threads.size)
        assertSame(Looper.getMainLooper().thread, threads[0])
    }
}
