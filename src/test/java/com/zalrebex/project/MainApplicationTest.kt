/*
 * Checks under Robolectric that the app's moves between foreground and background reach
 * NotificationCenter observers as one event per change, not one per activity. The test registers
 * itself for both event types, drives two MainActivity instances through their lifecycles, and
 * compares the recorded sequence. tearDown removes the test as an observer so that later tests'
 * events stay out of this list.
 */
package com.zalrebex.project

import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @After
    fun tearDown() {
        NotificationCenter.removeObserver(this)
    }

    @Test
    fun goingToTheBackgroundAndBackIsPostedOncePerChange() {
        val events = mutableListOf<NotificationType>()
        NotificationCenter.addObserver(this, NotificationType.BECOME_FOREGROUND) { events += NotificationType.BECOME_FOREGROUND }
        NotificationCenter.addObserver(this, NotificationType.BECOME_BACKGROUND) { events += NotificationType.BECOME_BACKGROUND }

        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Stopping the first activity leaves the second one started, so the assertion expects no
        // event here. Stopping the second posts BECOME_BACKGROUND, and starting it again posts
        // BECOME_FOREGROUND.
        first.pause().stop()
        second.pause().stop()
        second.start()

        assertEquals(listOf(NotificationType.BECOME_FOREGROUND, NotificationType.BECOME_BACKGROUND,
            NotificationType.BECOME_FOREGROUND), events)
    }
}
