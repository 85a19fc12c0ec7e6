/*
 * Puts an ExtendedBar with action ids 5 and 6 into a running MainActivity and checks three things:
 * taps reach the delegate in tap order, the count text shows what was set, and hiding a button by
 * its id makes it GONE.
 */
package com.zalrebex.project.screens

import android.view.View
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ExtendedBarTest {

    @Test
    fun actionAndCloseTapsReachTheDelegateWithTheirIds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = ExtendedBar(activity, linkedMapOf(5 to R.drawable.ic_bottom_bar_delete, 6 to R.drawable.ic_search_back))
        val clicks = mutableListOf<Int>()
        val delegate = object : ExtendedBar.ExtendedBarDelegate {
            override fun buttonsClick(buttonId: Int) {
                clicks += buttonId
            }
        }
        // The bar gets only a WeakReference, so the local delegate val is what keeps the listener
        // reachable for the whole test.
        bar.setDelegate(WeakReference(delegate))
        bar.setCount("2")

        bar.getItemByTag(5)!!.performClick()
        bar.getItemByTag(6)!!.performClick()
        bar.findViewWithTag<View>(ExtendedBar.CLOSE_BUTTON_ID).performClick()
        // After 5 and 6, the close button's tap records 0, the third entry.
        assertEquals(listOf(5, 6, 0), clicks)
        assertEquals("2", bar.countOfSelectionTextView!!.text.toString())

        bar.isShowInfoOrCopyOrReplyButton(false, 5)
        assertEquals(View.GONE, bar.getItemByTag(5)!!.visibility)
    }
}
