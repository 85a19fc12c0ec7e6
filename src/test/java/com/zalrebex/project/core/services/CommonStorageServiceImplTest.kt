/*
 * The tests call CommonStorageServiceImpl's static lookups directly. One maps an ISO country code
 * to its Country and calling code, and the other asks for the registration info of a user id.
 */
package com.zalrebex.project.core.services

import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonStorageServiceImplTest {
    @Test
    fun findsTheCountryAndItsCallingCodeByIsoInAnyCase() {
        // The lower-case "am" still matches, and the result is compared with Country's equals.
        assertEquals(Country("AM", "Armenia", 374), CommonStorageServiceImpl.getCountryByISO("am"))
        assertEquals(1, CommonStorageServiceImpl.getCountryByISO("US")!!.code)
        assertNull(CommonStorageServiceImpl.getCountryByISO("ZZ"))
        // Empty and null codes both give null rather than an exception.
        assertNull(CommonStorageServiceImpl.getCountryByISO(""))
        assertNull(CommonStorageServiceImpl.getCountryByISO(null))
    }

    @Test
    fun noRegistrationInfoIsKeptForAUserNotRegisteredHere() {
        // No registration info has been stored for this id.
        assertNull(CommonStorageServiceImpl.getRegistrationInfoByUserId("37499000000"))
    }
}
