/*
 * Drives the PIN step of registration end to end. LoginActivity is set up and asked to start the
 * registration activity at the PIN page, and the intent it records is built into a real
 * RegistrationActivity. Tests run against the TestServer rule, which issues PINs and can look them
 * up, or against an address where no server answers. Results are read from the page's views, the
 * current alert, the configuration store and server calls made with the credentials the app saved.
 * Every controller a test builds goes into started, so close can shut it down afterwards.
 */
package com.zalrebex.project.screens.register

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.project.utils.AlertDialogUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The PIN page and the profile page after it, started by LoginActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PinPagesTest {
    @get:Rule
    val server = TestServer()

    /**
     * A plain digit string with no plus sign; the page adds the plus when it shows the number, as
     * the call test's expected title shows.
     */
    private val number = "37491234567"
    /**
     * A phone sign-in attempt for number, used by every test except the two email ones, which
     * build their own.
     */
    private val phoneUser = RegistrationObjact(number, "", number, "374", "AM", false, "Armenia", LoginActivity.ScreenEnum.SIGN_IN)
    /**
     * Controllers in the order they were built. close shuts them newest first, so the registration
     * page goes before the LoginActivity that started it.
     */
    private val started = ArrayList<ActivityController<*>>()

    /** The pages go, so their observers of the app's notifications go too. */
    @After
    fun close() = started.reversed().forEach { it.close() }

    /** The number's account, made on the server as another device would. */
    private fun account() {
        // The PIN is requested and then used, so the number already has an account before the page
        // asks for a PIN of its own.
        server.post("getverify", mapOf("number" to number))
        server.post("signinvn", mapOf("number" to number, "pin" to server.pin("number", number)))
    }

    /** LoginActivity starts the PIN page for user: the registration activity it started. */
    private fun pinPage(user: RegistrationObjact): RegistrationActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().also { started.add(it) }.get()
        // The login screen starts the registration activity for a result, and Robolectric only
        // records the intent.
        login.startRegistration(RegistrationActivity.StackEnum.ENTER_PIN, user)
        val intent = shadowOf(login).nextStartedActivityForResult.intent
        // Building from the recorded intent gives the page the extras LoginActivity put in it,
        // user among them.
        return Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().also { started.add(it) }.get()
    }

    /** The PIN the server sent to the number, once the page has its answer and shows the countdown. */
    private fun sentPin(page: Activity): String {
        // The PIN is read only after the countdown shows, that is, after the page's own request
        // has been answered.
        waitFor("the PIN sent") { page.findViewById<TextView>(R.id.timer_text).text.isNotEmpty() }
        return server.pin("number", number)
    }

    private fun type(page: Activity, pin: String) = page.findViewById<EditText>(R.id.pin_code).setText(pin)

    private fun profilePage(page: RegistrationActivity) =
        waitFor("the profile page") { page.supportFragmentManager.fragments.any { it is ScreenMyAccount } }

    /**
     * Null unless AlertDialogUtils holds an AlertDialog that is still showing, so a dismissed
     * alert never matches in waitFor.
     */
    private fun alertText(): String? =
        (AlertDialogUtils.getCurrentDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun signedInOnServer(): Boolean {
        // The !! fails the test if the app saved no username or password.
        val user = ZangiConfigurationService.getString(TestServer.USERNAME, null)!! to ZangiConfigurationService.getString(TestServer.PASSWORD, null)!!
        // The ok field of the getdidnumber answer is taken as the server accepting the saved
        // credentials.
        return server.post("getdidnumber", server.signedIn(user)).get("ok").asBoolean
    }

    @Test
    fun aNumberSignsInWithThePinTheServerSentAndPassesTheProfilePage() {
        account()
        val page = pinPage(phoneUser)
        val pin = sentPin(page)
        val timer = page.findViewById<TextView>(R.id.timer_text)
        // Five seconds of main-looper time are run. Afterwards the countdown must read a whole
        // number from 80 to 86, which shows it is counting down on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(timer.text.toString().toInt() in 80..86)

        type(page, pin)
        profilePage(page)
        assertEquals(number, ZangiConfigurationService.getString(TestServer.USERNAME, null))
        assertTrue(signedInOnServer())
        // Continue on the profile page ends registration: the activity returns RESULT_OK and
        // finishes.
        page.findViewById<View>(R.id.continue_btn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertTrue(page.isFinishing)
        assertTrue(ZangiConfigurationService.getBoolean("isPassedAllRegistrationPages", false))
        // The finished attempt is not kept for the next visit.
        assertNull(ZangiConfigurationService.getString("REGISTRATION_OBJACT", null))
    }

    @Test
    fun aWrongPinShowsTheRetryAlertAndThePageStays() {
        account()
        val page = pinPage(phoneUser)
        val pin = sentPin(page)
        // Adds one and wraps at 10000, so the typed code always differs from a four-digit PIN:
        // 0412 becomes 0413, and 9999 becomes 0000.
        type(page, ((pin.toInt() + 1) % 10000).toString().padStart(4, '0'))
        waitFor("the retry alert") { alertText() == "The code is not correct. Check it and try again." }
        // The PIN fragment is the only fragment, and no password is saved after the refused code.
        assertTrue(page.supportFragmentManager.fragments.single() is EnterPinFragment)
        assertNull(ZangiConfigurationService.getString(TestServer.PASSWORD, null))

        // The right PIN that comes by SMS after it still signs in.
        page.sendBroadcast(Intent("com.zalrebex.dial.generic_sms_receiver").putExtra("com.zalrebex.dial.generic_sms_text", "Your code: $pin"))
        profilePage(page)
        assertTrue(signedInOnServer())
    }

    @Test
    fun aPinThatComesBySmsSignsInWithoutTyping() {
        account()
        val page = pinPage(phoneUser)
        val pin = sentPin(page)
        // The SMS reaches the page as an app broadcast whose text has the PIN after other words.
        // Nothing is typed into the PIN field.
        page.sendBroadcast(Intent("com.zalrebex.dial.generic_sms_receiver").putExtra("com.zalrebex.dial.generic_sms_text", "Your code: $pin"))
        profilePage(page)
        assertTrue(signedInOnServer())
    }

    @Test
    fun whenTheSmsWaitRunsOutTheNumberIsCalledWithAPinThenResendIsOffered() {
        account()
        val page = pinPage(phoneUser)
        val smsPin = sentPin(page)
        // Ninety seconds on the main looper run out the SMS wait, after which the page turns to a
        // phone call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        val title = page.findViewById<TextView>(R.id.info_text)
        waitFor("the call") { title.text.toString() == "We are calling +$number with your code" }
        // The call brings a new PIN, so the server's latest PIN for the number no longer equals
        // the SMS one.
        assertTrue(server.pin("number", number) != smsPin)
        // Twenty more seconds pass before the resend control must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.re_send_otp).visibility)
    }

    @Test
    fun withoutAServerThePinPageSaysItIsNotConnected() {
        // The base URL points at TestServer.nowhere before the page starts, so the page's PIN
        // request finds no server.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        pinPage(phoneUser)
        waitFor("the not-connected alert") { alertText() == "No internet connection" }
    }

    @Test
    fun anEmailSignsInWithThePinSentToItAsTheServersUser() {
        val email = "ann@example.com"
        // The server is asked to send a PIN to the email first. The page is then built with an
        // email attempt.
        assertTrue(ZangiHTTPServices.getInstance().requestValidateByEmail(email, "US", false)!!.isOk)
        val page = pinPage(RegistrationObjact(null, email, null, "1", "US", true, "United States", LoginActivity.ScreenEnum.REGISTER))
        assertEquals("We sent a code to $email", page.findViewById<TextView>(R.id.info_text).text.toString())
        type(page, server.pin("email", email))
        profilePage(page)
        // Once the PIN is accepted, the email is saved as the identity.
        assertEquals(email, ZangiConfigurationService.getString("IDENTITY_EMAIL.com.beint.zangi.core.c.b", null))
        assertTrue(signedInOnServer())
    }

    @Test
    fun anEmailPinWithoutAServerShowsTheServerError() {
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        val page = pinPage(RegistrationObjact(null, "ann@example.com", null, "1", "US", true, "United States", LoginActivity.ScreenEnum.REGISTER))
        // Any four digits will do. Without a server the code check fails, and the alert is the
        // server error, not the not-connected text the phone page shows.
        type(page, "1234")
        waitFor("the server error") { alertText() == "Can't reach the server. Please try again." }
    }
}
