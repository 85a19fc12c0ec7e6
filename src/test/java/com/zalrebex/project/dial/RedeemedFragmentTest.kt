/*
 * Hosts RedeemedFragment in a MainActivity and checks that its list holds four rows, the first
 * shown as a RedeemedActivityItem. commitNow attaches the fragment at once, and idling the main
 * looper lets the list bind and lay out its children before they are counted.
 */
package com.zalrebex.project.dial

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.dial.fragment.RedeemedFragment
import com.zalrebex.project.dial.item.RedeemedActivityItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RedeemedFragmentTest {

    @Test
    fun theRedeemedPageListsItsRows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = RedeemedFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(4, list.adapter!!.itemCount)
        // childCount counts laid-out child views, not adapter items, so it stays 0 until the list
        // has been laid out.
        assertTrue(list.childCount > 0)
        assertTrue(list.getChildAt(0) is RedeemedActivityItem)
    }
}
