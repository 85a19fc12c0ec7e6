/*
 * Exercises the pass code lock in a signed-in app under Robolectric. Screens are reached by taking
 * the intent the previous activity started and building that activity, and codes are entered by
 * setting the entry's text, clicking its button and idling the main looper. Some tests set the
 * lock through Privacy settings, and others write it straight into PassCodeData through
 * PassCodeRepository. The activities are then sent to the background and brought back, and the
 * test checks whether UnLockAppView covers the app. The shared `data` object is read to check
 * stored state, such as the auto lock choice and the last background time.
 */
package com.zalrebex.project.screens.settings.passCode

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.Launcher
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.data.passCodeData.AutoLockAppStatus
import com.zalrebex.project.core.data.passCodeData.PassCodeData
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.settings.more.settings.PrivacySettingsFragment
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.AlertDialogUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The pass code lock as a signed-in user meets it: set in Privacy, then the cover over the app. */
@RunWith(RobolectricTestRunner::class)
class PassCodeLockTest {
    /**
     * The tests read stored lock state through this object and use it to rewrite the last
     * background time. JUnit makes a new test class instance for each test, so each test gets a
     * fresh object.
     */
    private val data = PassCodeData()

    /**
     * Runs every task already due on the main looper, so work posted by a click or a lifecycle
     * call has happened before the next read or assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the screen that activity asked for last. */
    private fun next(activity: Activity): ActivityController<Activity> {
        // Idles first so that a start posted by a click is recorded before the queue is read.
        idle()
        // nextStartedActivity removes the intent from the shadow's queue, so each started screen
        // can be taken only once. With nothing queued the intent is null and the next line throws.
        val intent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    /** Types code on the code entry in root and taps its button. */
    private fun type(root: View, code: String) {
        root.findViewById<EditText>(R.id.pass_code_input).setText(code)
        root.findViewById<View>(R.id.pass_code_button).performClick()
        // Idles so the entry's response is in place before the caller looks: an error, a next
        // step, or the screen finishing.
        idle()
    }

    /**
     * Returns null while the error view is hidden, so old text left in a hidden view never counts
     * as an error.
     */
    private fun error(root: View): String? =
        root.findViewById<TextView>(R.id.pass_code_error).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Privacy, opened from home, and its pass code row's screen. */
    private fun settings(home: Activity): Pair<ActivityController<Activity>, ActivityController<Activity>> {
        // The screen service starts a new activity from home, and next() picks it up and builds
        // it.
        Engine.getInstance().screenService.showFragment(PrivacySettingsFragment::class.java)
        val privacy = next(home)
        // The password_lock row starts the pass code settings activity, which is the second value
        // returned.
        privacy.get().findViewById<View>(R.id.password_lock).performClick()
        return privacy to next(privacy.get())
    }

    /** The code screen that tapping view opens from screen: code typed twice, then closed. */
    private fun setCode(screen: Activity, view: Int, code: String) {
        // The first typing sets the code and the second confirms it. A matching pair finishes the
        // entry, which the assert checks.
        screen.findViewById<View>(view).performClick()
        val entry = next(screen)
        type(entry.get().window.decorView, code)
        type(entry.get().window.decorView, code)
        assertTrue(entry.get().isFinishing)
        // Takes the entry down so it does not stay behind as a live activity under the later
        // steps.
        entry.pause().stop().destroy()
    }

    @Before
    fun signIn() {
        // Stores a token under TestServer.PASSWORD and marks the registration pages as passed, so
        // the launched app starts signed in.
        ZangiConfigurationService.putString(TestServer.PASSWORD, "token", true)
        ZangiConfigurationService.putBoolean("isPassedAllRegistrationPages", true, true)
    }

    @After
    fun tearDown() {
        // Hides any cover still up so it cannot sit over the next test's screens.
        ZUnLockManager.hideUnLockView()
    }

    @Test
    fun aCodeSetInPrivacyCoversTheAppAfterTheAutoLockDelayAndOnlyTheRightCodeOpensIt() {
        val home = Launcher.start()
        val (privacy, settings) = settings(home.get())
        // While the lock is off, the lock switch opens the code entry, and 2580 is typed there
        // twice.
        setCode(settings.get(), R.id.pass_code_lock_switch, "2580")
        waitFor("the pass code on") { PassCodeController.passCodeIsEnable() }
        // Pauses and resumes so the settings screen reads the lock state again before the switch
        // is checked.
        settings.pause().resume()
        assertTrue(settings.get().findViewById<SwitchCompat>(R.id.pass_code_lock_switch).isChecked)

        settings.get().findViewById<View>(R.id.auto_lock_row).performClick()
        // The auto lock row opens a list dialog. The item is clicked at the enum's ordinal, so the
        // list has to follow AutoLockAppStatus order, and that ordinal is also the value stored.
        val choices = (AlertDialogUtils.getCurrentDialog() as AlertDialog).listView
        choices.performItemClick(null, AutoLockAppStatus.AFTER_ONE_MINUTE.ordinal, 0)
        waitFor("the delay kept") { data.readAutoLockStatus() == AutoLockAppStatus.AFTER_ONE_MINUTE.ordinal }
        assertEquals("After 1 minute", settings.get().findViewById<TextView>(R.id.auto_lock_value).text.toString())

        // In the background for over a minute.
        settings.pause().stop()
        // Every started activity is stopped, so the app is in the background and records when it
        // left.
        privacy.pause().stop()
        home.pause().stop()
        waitFor("the background time") { data.readLastBackGroundTime() > 0 }
        // Moves the stored time back 61 s, just past the one-minute delay. On return the elapsed
        // time is at least 61_000 ms, which is more than 60_000.
        runBlocking { data.fixBackGroundTime(System.currentTimeMillis() - 61_000) }
        settings.start().resume()
        waitFor("the cover") { UnLockAppView.isVisible() }

        val cover = UnLockAppView.getInstance()!!
        // A wrong code leaves the cover up and shows an error. The stored code then takes it down.
        type(cover, "0000")
        assertEquals("Wrong passcode", error(cover))
        assertTrue(UnLockAppView.isVisible())
        type(cover, "2580")
        assertFalse(UnLockAppView.isVisible())
    }

    @Test
    fun theLockWaitsForItsDelayButAManualLockCoversAtOnce() {
        val home = Launcher.start()
        // Sets up the lock directly in storage with no UI: the code, the enabled flag, and a
        // five-minute delay stored by its ordinal.
        runBlocking {
            PassCodeRepository(data).apply {
                addPassCode("2580")
                enablePassCode()
                setAutoLockStatus(AutoLockAppStatus.AFTER_FIVE_MINUTE.ordinal)
            }
        }
        // A trip to the background far shorter than five minutes.
        home.pause().stop()
        waitFor("the background time") { data.readLastBackGroundTime() > 0 }
        home.start().resume()
        // appLocked being set shows that the return was checked. Since the delay was not reached,
        // there must still be no cover.
        waitFor("the delay checked") { PassCodeController.passCodeManager!!.appLocked }
        assertNull(UnLockAppView.getInstance())
        assertTrue(PassCodeController.showNotification())

        // The chats menu's lock.
        PassCodeController.setManualLock(true)
        PassCodeController.openUnLockScreen(true)
        assertNotNull(UnLockAppView.getInstance())
        type(UnLockAppView.getInstance()!!, "2580")
        assertFalse(UnLockAppView.isVisible())
        assertFalse(data.readAppLockedManual())
    }

    @Test
    fun eachCodeIsCheckedTheWipeCodeNeedsPremiumAndTheLockTurnsOff() {
        val home = Launcher.launch()
        val settings = settings(home).second
        settings.get().findViewById<View>(R.id.pass_code_lock_switch).performClick()
        val entry = next(settings.get()).get().window.decorView
        // A code containing % is rejected with its message before any confirmation.
        type(entry, "25%0")
        assertEquals("A code can't be empty or contain %", error(entry))
        // Two different codes produce the mismatch message and leave the lock off. The same entry
        // stays open for a new pair.
        type(entry, "2580")
        type(entry, "2581")
        assertEquals("The codes don't match. Enter a new code", error(entry))
        assertFalse(PassCodeController.passCodeIsEnable())
        type(entry, "2580")
        type(entry, "2580")
        // Turned on, then stored, in the background.
        waitFor("the pass code on and kept") { PassCodeController.passCodeIsEnable() && runBlocking { PassCodeRepository(data).getPassCode() } == "2580" }
        settings.pause().resume()

        // Unpaid, the wipe code switch offers premium and opens nothing.
        val wipe = settings.get().findViewById<SwitchCompat>(R.id.wipe_code_switch)
        // For a user without premium the switch stays off and no screen is started (the queue is
        // empty, so component is null). A dialog names it as a premium feature instead.
        wipe.performClick()
        idle()
        assertFalse(wipe.isChecked)
        assertNull(shadowOf(settings.get()).nextStartedActivity?.component)
        val premium = AlertDialogUtils.getCurrentDialog()!!.findViewById<TextView>(android.R.id.message)
        assertTrue(premium.text.contains("premium feature"))
        // The wipe code screen as the chats menu opens it for a premium user: not the pass code.
        Engine.getInstance().screenService.showFragment(EnterPassCodeFragment::class.java,
            Bundle().apply { putInt(EnterPassCodeFragment.CODE_TYPE, EnterPassCodeFragmentView.ScreenType.WIPE_CODE.ordinal) })
        val wipeEntry = next(settings.get()).get().window.decorView
        type(wipeEntry, "2580")
        assertEquals("The wipe code must differ from your passcode", error(wipeEntry))

        settings.pause().resume()
        // The hidden chats code is set the same way, typed twice. It lands in the conversation
        // repository and turns that feature on.
        setCode(settings.get(), R.id.hide_conversation_code_row, "1379")
        waitFor("the hidden chats code") { PassCodeController.passCodeDataFacade.conversationConfRepository.code == "1379" }
        assertTrue(PassCodeController.conversationHideFutureIsEnable())

        settings.pause().resume()
        // With the lock on, the same switch turns it off, and the group of lock settings is then
        // hidden.
        settings.get().findViewById<View>(R.id.pass_code_lock_switch).performClick()
        waitFor("the pass code off") { !PassCodeController.passCodeIsEnable() }
        assertEquals(View.GONE, settings.get().findViewById<View>(R.id.pass_code_settings).visibility)
    }

    @Test
    fun restoredLockDataKeepsTheLockOffWhenItWasOff() {
        Launcher.launch()
        // Takes a snapshot just after launch, while the lock is off. The lock is then turned on in
        // storage and the snapshot restored, which has to turn it off again.
        val saved = PassCodeController.getAllPassCodeData()
        runBlocking { data.turnOnPassCode() }
        PassCodeController.reSetAllPassCodeData(saved)
        waitFor("the lock restored off") { !data.passCodeIsEnable() }
    }
}
