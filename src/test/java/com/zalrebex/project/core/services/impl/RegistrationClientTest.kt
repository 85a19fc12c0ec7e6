/*
 * The registration tests drive HttpRegistrationServiceImpl and ZangiHTTPServices against
 * TestServer. Callback-style requests are turned into plain return values through Answer and
 * answer, which block with waitFor until onPostExecute fires. A test asks for a PIN by number or
 * by e-mail, reads the issued PIN back from the server, and signs in with it. It then checks the
 * account through checkUserRegistrationStatus. The last test points the base URL at
 * TestServer.nowhere to see requests fail.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.EmailRegistrationResponse
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The registration clients against the server stand-in: PINs by number and by e-mail, and no server. */
@RunWith(RobolectricTestRunner::class)
class RegistrationClientTest {
    @get:Rule
    val server = TestServer()

    /** Collects a request's answer as the PIN screen gets it, on the main thread. */
    private class Answer : IRegistrationRequestsCallBack {
        // Polled by waitFor; it is set only in onPostExecute, after result has been stored.
        var done = false
        var result: ServiceResult<*>? = null
        override fun onPreExecute(): Any? = null
        override fun onPostExecute(result: ServiceResult<*>?): Any? {
            this.result = result
            done = true
            return null
        }
    }

    /**
     * Runs the request with a fresh Answer, waits for its result, and returns it, which may be
     * null.
     */
    private fun answer(request: (IRegistrationRequestsCallBack) -> Unit): ServiceResult<*>? {
        val answer = Answer()
        request(answer)
        waitFor("the answer") { answer.done }
        return answer.result
    }

    /**
     * Checks a PIN with fixed device and app arguments, and the answer arrives through the
     * callback.
     */
    private fun checkPin(number: String, pin: String) = answer {
        HttpRegistrationServiceImpl.getInstance().checkPinCode(number, pin, "device", "robolectric", "15", "1.6.1", "4.7.4", "en", "2",
            "sdk 35", "", false, "device", "374", "AM", false, it)
    }

    @Test
    fun aNumberSignsInWithThePinItWasSentAndWithNoOther() {
        val number = "37491234567"
        // Before any PIN is sent, the number is not a registered user.
        assertFalse(ZangiHTTPServices.getInstance().checkUserRegistrationStatus(mapOf("number" to number), false)!!.body!!.userExist!!)
        val sent = answer { HttpRegistrationServiceImpl.getInstance().getVerify(number, "374", "en", "AM", false, it) }!!
        assertTrue(sent.isOk)
        // Reads from the server the PIN it issued for this number.
        val pin = server.pin("number", number)
        // A wrong PIN is made by adding one modulo 10000 and padding to four digits, so "0042"
        // becomes "0043" and "9999" becomes "0000".
        val wrong = checkPin(number, ((pin.toInt() + 1) % 10000).toString().padStart(4, '0'))!!
        assertFalse(wrong.isOk)
        assertEquals("Pin code is not valid", wrong.message)

        val right = checkPin(number, pin)!!
        assertTrue(right.isOk)
        // A correct PIN yields a SignInResponse with a non-empty access token.
        assertTrue(!(right.body as SignInResponse).accessToken.isNullOrEmpty())
        val status = ZangiHTTPServices.getInstance().checkUserRegistrationStatus(mapOf("number" to number), false)!!.body!!
        assertTrue(status.userExist!!)
        // The number is now registered, with region AM from the "AM" given at sign-in.
        assertEquals("AM", status.regionCode)
        // A PIN is good once.
        assertFalse(checkPin(number, pin)!!.isOk)
    }

    @Test
    fun anEmailAddressSignsInWithItsPin() {
        val email = "ann@example.com"
        // The validation request makes the server issue a PIN for the address, which is read back
        // below.
        assertTrue(ZangiHTTPServices.getInstance().requestValidateByEmail(email, "US", false)!!.isOk)
        val signedIn = answer {
            HttpRegistrationServiceImpl.getInstance().requestSignInByEmail("US", "robolectric", "15", "1.6.1", "2", "device",
                server.pin("email", email), email, "4.7.4", "en", it)
        }!!
        assertTrue(signedIn.isOk)
        val account = signedIn.body as EmailRegistrationResponse
        assertTrue(ZangiHTTPServices.getInstance().checkUserRegistrationStatus(mapOf("email" to email), false)!!.body!!.userExist!!)
        // E-mail sign-in returns an EmailRegistrationResponse with a username and a device token.
        assertTrue(!account.username.isNullOrEmpty() && !account.deviceToken.isNullOrEmpty())
    }

    @Test
    fun withoutAServerTheRegistrationRequestsGetNoAnswer() {
        // The third argument, true, is passed on to putString with the base URL.
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        // With no reachable server, getLocation returns null.
        assertNull(ZangiHTTPServices.getInstance().getLocation(false))
        // The callback is still called, with a null result.
        assertNull(answer { HttpRegistrationServiceImpl.getInstance().getVerify("37491234567", "374", "en", "AM", false, it) })
    }
}
