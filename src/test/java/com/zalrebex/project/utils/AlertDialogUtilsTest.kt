/*
 * Checks AlertDialogUtils' dialogs inside a MainActivity built fresh before each test. The shown
 * dialog is read through getCurrentDialog and compared with what Robolectric's ShadowDialog saw.
 * The tests cover three things: the host-change alert's message and confirm button,
 * dismissCurrentDialog clearing what getCurrentDialog returns, and the sign-out list handing the
 * tapped row's text to its delegate.
 */
package com.zalrebex.project.utils

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.screens.groupcall.HostChangeAlertAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class AlertDialogUtilsTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun theHostChangeAlertShowsItsMessageAndConfirmReachesTheListener() {
        var confirmed = false
        // HostChangeAlertAction takes the message in a Ref.ObjectRef, whose element holds the text
        // shown as the dialog's message.
        val message = Ref.ObjectRef<String>().apply { element = "Anna becomes the host" }
        HostChangeAlertAction(message, DialogInterface.OnClickListener { _, _ -> confirmed = true }).invoke(activity)

        val dialog = AlertDialogUtils.getCurrentDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Anna becomes the host", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs any work the click posted before confirmed and isShowing are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(confirmed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun dismissCurrentDialogDismissesTheDialogShownLastAndForgetsIt() {
        AlertDialogUtils.showAlertWithMessage(activity, R.string.delete_message, true)
        val dialog = AlertDialogUtils.getCurrentDialog()!!
        // The dialog kept as current is the same object Robolectric recorded as the latest shown.
        assertSame(ShadowDialog.getLatestDialog(), dialog)

        // After dismissal, getCurrentDialog returns null, so the utility holds no reference to the
        // closed dialog.
        AlertDialogUtils.dismissCurrentDialog()
        assertFalse(dialog.isShowing)
        assertNull(AlertDialogUtils.getCurrentDialog())
    }

    @Test
    fun theSignOutListHandsTheTappedRowAsShown() {
        var tapped: String? = null
        AlertDialogUtils.showDialogList(activity, Any(), AlertObject.FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE,
            object : AlertObject.DialogListItemClickDelegate {
                override fun dialogItemClick(itemStr: String) {
                    tapped = itemStr
                }

                override fun choosedSelections(strList: List<String>) {}
            })

        val list = (AlertDialogUtils.getCurrentDialog() as AlertDialog).listView
        // performItemClick(null, 1, 1) taps position 1, the second row, whose text reaches
        // dialogItemClick exactly as shown: KEEP HISTORY.
        list.performItemClick(null, 1, 1)
        assertEquals("KEEP HISTORY", tapped)
    }
}
