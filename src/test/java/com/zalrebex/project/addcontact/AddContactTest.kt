/*
 * Walks the add-contact flow end to end against TestServer: sign in, get a second user's number,
 * open a chat with it from the home screen, choose the add-contact menu item, edit the numbers
 * list and save. Robolectric records started activities without launching them. So each screen is
 * built as a BaseFragmentActivity from the intent the previous activity started. After saving, the
 * test reads the stored contact back from StorageService to check its name, its numbers and which
 * numbers are flagged as app users.
 */
package com.zalrebex.project.addcontact

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.sms.ConversationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A chat's number saved as a contact on the add-contact screen, with its numbers list. */
@RunWith(RobolectricTestRunner::class)
class AddContactTest {
    @get:Rule
    val server = TestServer()

    /**
     * Depth-first list of root and all its descendants, with root first. The test uses it to find
     * the single RecyclerView and buttons by their text.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Runs 100 ms of the main looper's clock, so posted work such as RecyclerView layout happens
     * before rows are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun theChatsNumberIsSavedWithTheNumbersListAndCheckedWithTheServer() {
        server.signInApp()
        val friend = server.otherUser()
        val home = Launcher.launch() as MainActivity
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(friend.first)
        // The intent recorded by startConversation carries the chat's arguments, so the chat
        // activity is built from it.
        val chat = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        chat.supportFragmentManager.fragments.filterIsInstance<ConversationView>().single().onOptionsItemSelected(RoboMenuItem(R.id.conversation_menu_add_contact))
        val screen = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        idle()
        val addContact = screen.supportFragmentManager.fragments.filterIsInstance<AddContact>().single()
        val list = views(screen.window.decorView).filterIsInstance<RecyclerView>().single()
        // Rows are read by child index. That matches the adapter position only while every row is
        // laid out, because a RecyclerView holds children only for the rows on screen.
        fun row(i: Int) = list.getChildAt(i) as NumbersAdapterView
        assertEquals(friend.first, row(0).number.text.toString())
        assertEquals("Mobile", row(0).contactNumberLabel.text)

        // A second and a third number; the third is deleted, the first labelled Work.
        views(screen.window.decorView).filterIsInstance<Button>().first { it.text == "Add number" }.apply { performClick(); performClick() }
        idle()
        row(1).number.setText("15550123")
        // The two clicks made rows 1 and 2. Deleting row 2 leaves the chat's number and the typed
        // 15550123, so the count goes from 3 to 2.
        row(2).deleteButton.performClick()
        idle()
        assertEquals(2, list.adapter!!.itemCount)
        row(0).contactNumberLabel.performClick()
        val labels = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks position 2 in the label chooser; the assertion below expects that entry to be
        // Work.
        shadowOf(labels.listView).performItemClick(2)
        idle()
        assertEquals("Work", row(0).contactNumberLabel.text)

        addContact.nameEditText!!.setText("Zed")
        views(screen.window.decorView).filterIsInstance<Button>().first { it.text == "Save" }.performClick()
        // The screen finishing marks the save as done. waitFor keeps the looper running until
        // then, for up to a minute.
        waitFor("the saved contact") { screen.isFinishing }
        val contact = StorageService.getContactByIdentifire(StorageService.getContactNumber(friend.first)!!.firstContact!!.identifire)!!
        assertEquals("Zed", contact.name)
        assertEquals(setOf(friend.first, "15550123"), contact.contactNumbers.map { it.fullNumber }.toSet())
        assertTrue(StorageService.getContactNumber(friend.first)!!.isZangi)
        assertFalse(StorageService.getContactNumber("15550123")!!.isZangi)
    }
}
