/*
 * Robolectric tests that drive the first run's LoginActivity and RegistrationActivity against the
 * TestServer rule. Accounts are made by posting straight to the server, so the app meets an
 * account it did not create. firstRun launches home and builds LoginActivity from the intent home
 * started. registrationPage waits for the next explicit intent, keeps it in started and decodes
 * the page and the user from its extras. profileAndInvitePages and the PIN-page tests then build
 * RegistrationActivity from started, so registrationPage has to run before them. Results are
 * passed back by hand with receiveResult, the way the system would deliver them.
 */
package com.zalrebex.project.screens.register

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.project.utils.AlertDialogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The first run's pages against the server stand-in: welcome and one-tap registration, sign-in, register by e-mail. */
@RunWith(RobolectricTestRunner::class)
class LoginPagesTest {
    @get:Rule
    val server = TestServer()

    /** The login the home screen starts on a first run. */
    private fun firstRun(): LoginActivity {
        // Home, on a first run, starts LoginActivity; the test builds that activity from the very
        // intent so its extras carry over.
        val home = Launcher.launch()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /**
     * Null until registrationPage finds the intent of the registration page.
     */
    private var started: Intent? = null

    /** The registration page login started (kept in started), and the user it is for. */
    private fun registrationPage(login: LoginActivity): Pair<RegistrationActivity.StackEnum, RegistrationObjact> {
        // Each read of nextStartedActivity takes one intent off the queue, so intents without a
        // component are dropped while waiting.
        waitFor("the registration page") { started = shadowOf(login).nextStartedActivity?.takeIf { it.component != null }; started != null }
        // The extra holds the page's ordinal in StackEnum; without it the -1 default makes the
        // index lookup throw.
        val page = RegistrationActivity.StackEnum.values()[started!!.getIntExtra("BUNDLE_REGISTRATION_ENUM_KEY", -1)]
        // The user comes as JSON under REGISTRATION_OBJACT and is parsed with Gson.
        return page to Gson().fromJson(started!!.getStringExtra(RegistrationActivity.REGISTRATION_OBJACT), RegistrationObjact::class.java)
    }

    /** The password page: "wrong" is told so, "secret1" signs in; the registration page that follows. */
    private fun passwordPage(login: LoginActivity): Pair<RegistrationActivity.StackEnum, RegistrationObjact> {
        waitFor("the password page") { login.findViewById<EditText>(R.id.password_input) != null }
        login.findViewById<EditText>(R.id.password_input).setText("wrong")
        login.findViewById<TextView>(R.id.password_sign_in_button).performClick()
        // The wrong password must raise its alert before the right one is typed.
        waitFor("the wrong password alert") { alertText() == "The password is not right." }
        login.findViewById<EditText>(R.id.password_input).setText("secret1")
        login.findViewById<TextView>(R.id.password_sign_in_button).performClick()
        return registrationPage(login)
    }

    /**
     * Null when there is no current dialog, when it is not an androidx AlertDialog, or when it has
     * no message view.
     */
    private fun alertText() = (AlertDialogUtils.getCurrentDialog() as? androidx.appcompat.app.AlertDialog)
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun theFirstRunRegistersThisDeviceOnceTheTermsAreAccepted() {
        val login = firstRun()
        login.findViewById<TextView>(R.id.register_button).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs what the decline posted, so the checks below see its outcome.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(ZangiConfigurationService.getString(TestServer.PASSWORD, null))
        login.findViewById<TextView>(R.id.privacy_policy_check_box).performClick()
        login.findViewById<TextView>(R.id.register_button).performClick()
        val (page, user) = registrationPage(login)
        assertEquals(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK, page)
        // A one-tap registration gets a number starting with "87".
        assertTrue(user.userNumber!!.startsWith("87"))
        assertEquals(user.userNumber, ZangiConfigurationService.getString(TestServer.USERNAME, null))
        // The user's number and a non-empty password are stored in the configuration.
        assertTrue(!ZangiConfigurationService.getString(TestServer.PASSWORD, null).isNullOrEmpty())

        // The profile page, the invite page, then home; the next start goes straight home (asking only for permissions: no screen).
        profileAndInvitePages(login)
        // On the next launch home starts no activity with a component.
        assertNull(shadowOf(Launcher.launch()).nextStartedActivity?.component)
    }

    /** The dialogs still showing: none once a page has handled its answer. */
    private fun dialogsShowing() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The profile page (started) and the invite page after it, with no dialog left over them: the login ends with its result. */
    private fun profileAndInvitePages(login: LoginActivity, profile: ActivityController<RegistrationActivity> =
        Robolectric.buildActivity(RegistrationActivity::class.java, started).setup()) {
        // The default profile controller is built from started, so this needs a registrationPage
        // call first.
        waitFor("the profile page") { profile.get().findViewById<TextView>(R.id.continue_btn) != null }
        assertEquals(emptyList<Any>(), dialogsShowing())
        profile.get().findViewById<TextView>(R.id.continue_btn).performClick()
        // Continue ends the profile page with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(profile.get()).resultCode)
        // The profile page is destroyed before its result reaches login, as it would be once
        // finished.
        profile.pause().stop().destroy()
        shadowOf(login).receiveResult(started, android.app.Activity.RESULT_OK, shadowOf(profile.get()).resultIntent)
        waitFor("the invite page") { login.supportFragmentManager.fragments.any { it is InviteContactsFragment } }
        assertEquals(emptyList<Any>(), dialogsShowing())
        // Back on the invite page ends login with RESULT_OK.
        login.onBackPressed()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    private fun openSignIn(login: LoginActivity) {
        login.findViewById<TextView>(R.id.sign_in_text_view).performClick()
        // Runs the page switch the tap posted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The e-mail's account, made at the server on another device, with the password secret1; its number. */
    private fun emailAccount(email: String): String {
        server.post("validatebyemail", mapOf("email" to email))
        // Signs in with the PIN the server reports for the e-mail; the body holds the username and
        // deviceToken used next.
        val account = server.post("signinbyemail", mapOf("email" to email, "pin" to server.pin("email", email))).getAsJsonObject("body")
        val number = account.get("username").asString
        // Gives that account the password secret1 so the app's sign-in leads to the password page.
        server.post("setpassword", mapOf("username" to number, "token" to account.get("deviceToken").asString, "password" to "secret1"))
        return number
    }

    /** The sign-in page, given the e-mail address. */
    private fun enterEmail(login: LoginActivity, email: String) {
        openSignIn(login)
        // Switches the sign-in page from phone input to e-mail input.
        login.findViewById<TextView>(R.id.switch_registration_email_or_phone_page).performClick()
        login.findViewById<EditText>(R.id.et_text_email).setText(email)
        login.findViewById<TextView>(R.id.continue_btn).performClick()
    }

    @Test
    fun anEmailWithAPasswordSignsInOnItsPasswordPage() {
        val email = "bob@example.com"
        val number = emailAccount(email)

        val login = firstRun()
        enterEmail(login, email)
        val (page, user) = passwordPage(login)
        assertEquals(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK, page)
        assertEquals(number, user.userNumber)
        assertEquals(email, user.userEmail)
    }

    /** Signs in with the e-mail's password on the login pages home started; home connects once they end. */
    private fun signInOnTheLoginPages(home: android.app.Activity, email: String) {
        // The login intent home started; its result is handed back to home below.
        val start = shadowOf(home).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, start).setup().get()
        enterEmail(login, email)
        waitFor("the password page") { login.findViewById<EditText>(R.id.password_input) != null }
        login.findViewById<EditText>(R.id.password_input).setText("secret1")
        login.findViewById<TextView>(R.id.password_sign_in_button).performClick()
        // Only called for its side effect of setting started, which profileAndInvitePages reads.
        registrationPage(login)
        profileAndInvitePages(login)
        // Home gets login's result, after which the test waits for the engine to connect.
        shadowOf(home).receiveResult(start, android.app.Activity.RESULT_OK, shadowOf(login).resultIntent)
        waitFor("the engine's registration") { RegistrationService.isConnected }
    }

    @Test
    fun aMessageSentRightAfterSigningBackInArrivesAndIsDelivered() {
        val email = "erin@example.com"
        val me = emailAccount(email)
        // friend is another user; signedIn(friend) lets the test post as that user.
        val friend = server.otherUser()
        val home = Launcher.launch()
        signInOnTheLoginPages(home, email)

        // My account's Sign out, keeping the history; the app starts again at its login.
        BaseScreen.getScreenService().showFragment(ScreenMyAccount::class.java)
        // showFragment starts BaseFragmentActivity for My account; the test builds it from that
        // intent.
        val myAccount = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) // no tap in its first 1.5 s
        myAccount.findViewById<android.view.View>(R.id.sign_out_btn).performClick()
        // Item 1 of the sign-out list is the one that keeps the history.
        shadowOf((AlertDialogUtils.getCurrentDialog() as androidx.appcompat.app.AlertDialog).listView).performItemClick(1)
        assertFalse(RegistrationService.isConnected)
        // Sign-out starts MainActivity again, and that new home is used to sign back in.
        signInOnTheLoginPages(Robolectric.buildActivity(MainActivity::class.java, shadowOf(myAccount).nextStartedActivity).setup().get(), email)

        // The msgId inside the body matches the request's msgId, back1.
        val hello = """{"msgId":"back1","msg":"welcome back","type":0,"time":${System.currentTimeMillis()}}"""
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to "back1", "message" to hello))
        // Waits until friend hears a delivery for back1, which only comes once the app has
        // received the message.
        server.heard(friend) { it.get("type").asString == "delivery" && it.get("msgId").asString == "back1" }
        assertEquals("welcome back", StorageService.getMessageById("back1")!!.msg)
    }

    /** The sign-in page, given the number 374 91234567. */
    private fun enterNumber(login: LoginActivity) {
        openSignIn(login)
        login.findViewById<EditText>(R.id.country_code).setText("374")
        login.findViewById<EditText>(R.id.user_id).setText("91234567")
        login.findViewById<TextView>(R.id.continue_btn).performClick()
    }

    /** The number's account, made on another device. */
    private fun numberAccount() {
        // The account is for 37491234567, country code 374 plus 91234567, as enterNumber types it.
        server.post("getverify", mapOf("number" to "37491234567"))
        server.post("signinvn", mapOf("number" to "37491234567", "pin" to server.pin("number", "37491234567")))
    }

    /** On the PIN page: a wrong PIN, told so (its alert's OK tapped), then the right one. */
    private fun wrongThenRightPin(page: android.app.Activity, pin: String) {
        // (pin + 1) mod 10000, padded to four digits, so "0420" gives "0421" and "9999" gives
        // "0000": always a different four-digit PIN.
        page.findViewById<EditText>(R.id.pin_code).setText(((pin.toInt() + 1) % 10000).toString().padStart(4, '0'))
        waitFor("the verification failure") { alertText() == "The code is not correct. Check it and try again." }
        (AlertDialogUtils.getCurrentDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The right PIN then completes the page.
        page.findViewById<EditText>(R.id.pin_code).setText(pin)
    }

    @Test
    fun aNumberSignsInWithItsPinOnlyWhenItHasAnAccount() {
        val login = firstRun()
        enterNumber(login)
        // At first the number has no account.
        waitFor("the no-account alert") { alertText() == "There is no account with this number or e-mail. Please register first." }

        numberAccount()
        // Once the account exists, the same continue tap leads to the PIN page.
        login.findViewById<TextView>(R.id.continue_btn).performClick()
        val (page, user) = registrationPage(login)
        assertEquals(RegistrationActivity.StackEnum.ENTER_PIN, page)
        assertEquals("37491234567", user.userNumber)
    }

    @Test
    fun aNumberSignsInAfterAWrongPinWithNoProgressDialogLeftOver() {
        numberAccount()
        val login = firstRun()
        enterNumber(login)
        registrationPage(login)
        val pinPage = Robolectric.buildActivity(RegistrationActivity::class.java, started).setup()
        // The timer text is filled once the PIN has been sent.
        waitFor("the PIN sent") { pinPage.get().findViewById<TextView>(R.id.timer_text).text.isNotEmpty() }
        wrongThenRightPin(pinPage.get(), server.pin("number", "37491234567"))
        // The PIN page's own controller is passed as the profile page, since the same activity
        // goes on to the profile.
        profileAndInvitePages(login, pinPage)
    }

    @Test
    fun aOneTapNumberWithAPasswordSignsInOnItsPasswordPage() {
        // otherUser gives a one-tap user's number and token, which setpassword needs.
        val (number, token) = server.otherUser()
        server.post("setpassword", mapOf("username" to number, "token" to token, "password" to "secret1"))
        val login = firstRun()
        openSignIn(login)
        // The bare number goes in user_id without a country code.
        login.findViewById<EditText>(R.id.user_id).setText(number)
        login.findViewById<TextView>(R.id.continue_btn).performClick()
        val (page, user) = passwordPage(login)
        assertEquals(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK, page)
        assertEquals(number, user.userNumber)
    }

    @Test
    fun theNoAccountAlertOpensTheRegisterPageWhereANewEmailSignsInWithItsPin() {
        val taken = "carol@example.com"
        server.post("validatebyemail", mapOf("email" to taken))
        // carol's account now exists, so registering that e-mail must be refused.
        server.post("signinbyemail", mapOf("email" to taken, "pin" to server.pin("email", taken)))
        val login = firstRun()
        enterEmail(login, "dan@example.com")
        waitFor("the no-account alert") { alertText() == "There is no account with this number or e-mail. Please register first." }
        (AlertDialogUtils.getCurrentDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The alert's positive button replaced the sign-in page with RegistrationScreen as the
        // only fragment.
        assertTrue(login.supportFragmentManager.fragments.single() is RegistrationScreen)
        login.findViewById<EditText>(R.id.et_text_email).setText(taken)
        login.findViewById<TextView>(R.id.continue_btn).performClick()
        waitFor("the user-exists alert") { alertText() == "An account with this e-mail already exists. Please sign in." }

        login.findViewById<EditText>(R.id.et_text_email).setText("dan@example.com")
        login.findViewById<TextView>(R.id.continue_btn).performClick()
        val (page, user) = registrationPage(login)
        assertEquals(RegistrationActivity.StackEnum.ENTER_PIN, page)
        assertEquals("dan@example.com", user.userEmail)
        val pinPage = Robolectric.buildActivity(RegistrationActivity::class.java, started).setup()
        val pin = server.pin("email", "dan@example.com")
        wrongThenRightPin(pinPage.get(), pin)
        // After the right PIN, ScreenMyAccount is shown in the same activity as its profile page.
        waitFor("the profile page") { pinPage.get().supportFragmentManager.fragments.any { it is ScreenMyAccount } }
        pinPage.close()
    }

    @Test
    fun withoutAServerSignInSaysItCantReachIt() {
        val login = firstRun()
        // The URL is changed after firstRun, so only the sign-in request fails to reach the
        // server.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        enterNumber(login)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Can't reach the server. Please try again." }
    }

    @Test
    fun withoutAGoogleAccountTheGoogleButtonEndsInTheFailurePath() {
        val login = firstRun()
        openSignIn(login)
        login.findViewById<TextView>(R.id.google_sign_in_button).performClick()
        val google = shadowOf(login).nextStartedActivityForResult
        // Google sign-in is returned as cancelled, and the app shows the same can't-reach toast as
        // a failed server call.
        shadowOf(login).receiveResult(google.intent, android.app.Activity.RESULT_CANCELED, null)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Can't reach the server. Please try again." }
    }
}
