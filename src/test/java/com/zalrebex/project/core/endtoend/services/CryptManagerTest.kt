/*
 * Checks that removing a signed-out user's key survives an unreachable server. With the base URL
 * pointed at TestServer.nowhere, deleteMyKeys cannot reach the server and LAST_USERNAME still
 * holds the user. Once the real URL is back, removeCryptKeyFromServer completes and clears it. So
 * LAST_USERNAME records a removal that is still owed.
 */
package com.zalrebex.project.core.endtoend.services

import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.waitFor
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's key on the server: given after registration, removed at sign-out, or later when the server was away. */
@RunWith(RobolectricTestRunner::class)
class CryptManagerTest {
    @get:Rule
    val server = TestServer()

    private val lastUser get() = ZangiConfigurationService.getString(CryptManager.LAST_USERNAME, null)

    @Test
    fun aSignedOutUsersKeyIsRemovedFromTheServerAsSoonAsItCanBe() {
        val me = server.signInApp()
        CryptManager.addKeysToServer()
        val base = ZangiConfigurationService.getString(ZangiHTTPServices.SERVER_BASE_URL, null)!!
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, TestServer.nowhere, true)
        CryptManager.deleteMyKeys()
        // Half a second lets any background attempt fail before the name is checked.
        Thread.sleep(500)
        assertEquals(me, lastUser)

        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, base, true)
        CryptManager.removeCryptKeyFromServer()
        // waitFor runs the main looper for up to a minute until the name is gone.
        waitFor("the server's removal") { lastUser == null }
    }
}
