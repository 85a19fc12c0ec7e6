/*
 * Shows that ProgressDialogUtils keeps one progress dialog at a time. A second showDialog on the
 * same activity leaves the first no longer showing, and dismissCurrentDialog closes the second.
 * ShadowDialog.getLatestDialog picks up each dialog right after it is shown.
 */
package com.zalrebex.project.utils

import com.zalrebex.project.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProgressDialogUtilsTest {

    @Test
    fun aNewProgressDialogReplacesTheOneShowingAndDismissEndsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ProgressDialogUtils.showDialog(activity, "", "Checking the number", true)
        val first = ShadowDialog.getLatestDialog()
        ProgressDialogUtils.showDialog(activity, "", "Verifying", true)
        val second = ShadowDialog.getLatestDialog()

        assertFalse(first.isShowing)
        assertTrue(second.isShowing)
        ProgressDialogUtils.dismissCurrentDialog()
        assertFalse(second.isShowing)
    }
}
