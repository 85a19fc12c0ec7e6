/*
 * Gathers the inputs for a registration request. The device description is built once from build
 * fields, a stored or newly made UDID, the stored PROPERTY_REG_ID value and the UI language. The
 * location is held as given by addLocation. The country comes from a location HTTP call, with a US
 * fallback. getRegistrationResult sends the held location's country and region codes, so
 * addLocation must run first or both go as null.
 */
package com.zalrebex.project.screens.register

import android.os.Build
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.data.registerData.RegistrationDataSource
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.LocationResponseModel
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.registerDomain.Device
import com.zalrebex.project.core.registerDomain.LocationInfo
import com.zalrebex.project.core.registerDomain.Register
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import resources.ArrayRes

/**
 * Implementation of the [RegistrationDataSource] interface responsible for providing
 * user and device information for registration purposes.
 *
 */
class RegistrationData : RegistrationDataSource {

    private var location: LocationInfo? = null
    private var device: Device? = null

    /**
     * A stored value other than "default" is returned unchanged; otherwise the locale language is
     * used only if it appears in the language_cod array, else "en", e.g. stored "default" with an
     * unlisted locale gives "en".
     */
    private fun getCurrentLanguage(): String? {
        var language = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, "default")
        val list = ArrayList(MainApplication.mainContext.resources.getStringArray(ArrayRes.language_cod).asList())
        if (language == "default") {
            language = Locale.getDefault().language
            if (!list.contains(language)) language = "en"
        }
        return language
    }

    override suspend fun addLocation(location: LocationInfo) {
        this.location = location
    }

    override suspend fun getCountry(): LocationResponseModel? {
        return withContext(Dispatchers.IO) {
            val set = ZangiHTTPServices.getInstance().getLocation(false)
            // A failed call or a body without countryCode falls back to "US", and an ISO with no
            // stored country falls back to the built US country.
            val iso2 = set?.body?.get("countryCode") ?: "US"
            val country = CommonStorageServiceImpl.getCountryByISO(iso2) ?: Country("US", "United States of America", 1)
            LocationResponseModel().also {
                it.country = country
                // time stays at its default unless the response body carries it.
                set?.body?.get("time")?.let { t -> it.time = t }
            }
        }
    }

    override suspend fun getDevice(): Device {
        // The device is cached per instance, so language or stored values changed after the first
        // call are not picked up.
        if (device == null) {
            var udid = ZangiConfigurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
            // The UDID is persisted on first creation, so later calls and instances reuse it while
            // storage keeps it.
            if (udid == null) {
                udid = UUID.randomUUID().toString()
                ZangiConfigurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
            }
            val deviceInfo = "${Build.MANUFACTURER} ${Build.DEVICE}"
            val versionInfo = Build.VERSION.RELEASE
            val appVersion = MainApplication.sharedInstance.getVersionName()
            val em = DeviceManager.getModelSDKString()
            val reg_id = ZangiConfigurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
            val lang = URLEncoder.encode(getCurrentLanguage() ?: "en", "UTF-8")
            device = Device(udid, deviceInfo, versionInfo, appVersion, "4.7.4", em, reg_id, lang, "2")
        }
        return device!!
    }

    override suspend fun getLocation(): LocationInfo? = location

    /**
     * No dispatcher switch here; the request runs in the caller's context.
     */
    override suspend fun getRegistrationResult(device: Device, time: String?): ServiceResult<Register> {
        return ZangiHTTPServices.getInstance()
            .requestRegister(device, location?.countryCode, location?.regionCode, time)
    }

}
