/*
 * Checks RegistrationRepository against a hand-written RegistrationDataSource whose country and
 * registration calls switch to Dispatchers.IO, so they really suspend before returning. The steps
 * run in order: no location at first, then the country is fetched, a LocationInfo is built from it
 * and stored, and registration is requested with the source's device and the time from the country
 * answer. It is a plain JUnit test with no Robolectric.
 */
package com.zalrebex.project.core.data

import com.zalrebex.project.core.data.registerData.RegistrationDataSource
import com.zalrebex.project.core.data.registerData.RegistrationRepository
import com.zalrebex.project.core.model.LocationResponseModel
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.registerDomain.Device
import com.zalrebex.project.core.registerDomain.LocationInfo
import com.zalrebex.project.core.registerDomain.Register
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegistrationRepositoryTest {
    /** A data source whose calls really suspend, as the registration data's server calls do. */
    private class SuspendingSource : RegistrationDataSource {
        /**
         * Held in memory, so addLocation and getLocation round-trip within one source. It is null
         * until addLocation runs.
         */
        private var location: LocationInfo? = null
        val device = Device("udid", "maker device", "15", "1.6.1", "4.7.4", "os", "", "en", "2")

        override suspend fun getCountry(): LocationResponseModel? = withContext(Dispatchers.IO) {
            LocationResponseModel().also { it.country = Country("AM", "Armenia", 374); it.time = "1700000000" }
        }

        override suspend fun getDevice(): Device = device
        override suspend fun addLocation(location: LocationInfo) { this.location = location }
        override suspend fun getLocation(): LocationInfo? = location
        override suspend fun getRegistrationResult(device: Device, time: String?): ServiceResult<Register> =
            withContext(Dispatchers.IO) {
                // isOk is true only when the repository passes the very Device instance that
                // getDevice returned (compared by identity) together with the country answer's
                // time. A copied device or a dropped time makes the assertion below fail.
                ServiceResult<Register>().also { it.isOk = device === this@SuspendingSource.device && time == "1700000000" }
            }
    }

    @Test
    fun theRegistrationStepsGetTheDataSourcesAnswersThroughTheContinuationInterface() = runBlocking {
        val repository = RegistrationRepository(SuspendingSource())
        assertNull(repository.getLocationInfo())

        val countryInfo = repository.getCountry()
        val country = countryInfo.country
        // The numeric code goes in as a string, so Country("AM", "Armenia", 374) becomes
        // LocationInfo("374", "Armenia", "AM").
        repository.addLocationInfo(LocationInfo(country.code.toString(), country.title, country.iso))

        assertEquals(LocationInfo("374", "Armenia", "AM"), repository.getLocationInfo())
        assertEquals(true, repository.getRegistrationResult(repository.getDevice(), countryInfo.time)!!.isOk)
    }
}
