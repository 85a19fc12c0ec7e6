/*
 * Checks that AnimationManager.animate applies the frame set in its block to a ZView over time,
 * not at once. Right after the call, the model frame already holds the target but the laid-out
 * position is unchanged. After 500 ms of the main looper, the completion callback has reported
 * true and the view sits at the target bounds. A later layout pass keeps those bounds.
 */
package com.zalrebex.project.core.ZFramework

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.zalrebex.project.core.gifs.CGRect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnimationManagerTest {

    @Test
    fun aFrameSetInTheBlockMovesTheViewThereOverTheDurationAndStays() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val view = ZView(CGRect(0f, 0f, 10f, 10f), activity)
        container.addView(view)
        shadowOf(Looper.getMainLooper()).idle()

        var finished: Boolean? = null
        AnimationManager.animate(0.3f, 0f, 0.6f, 2f, { view.frame = CGRect(100f, 50f, 40f, 20f) }) { finished = it }
        // left is still 0 while frame.minX is already 100: the block sets the frame at once, and
        // the view's layout catches up through the animation.
        assertEquals(0, view.left)
        assertEquals(100f, view.frame.minX)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(true, finished)
        assertEquals(listOf(100, 50, 40, 20), listOf(view.left, view.top, view.width, view.height))

        // A fresh layout must not snap the view back, so layout has to use the final frame as
        // well.
        container.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(100, 50, 40, 20), listOf(view.left, view.top, view.width, view.height))
    }
}
