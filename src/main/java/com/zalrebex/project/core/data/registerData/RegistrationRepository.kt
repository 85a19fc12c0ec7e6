package com.zalrebex.project.core.data.registerData

import com.zalrebex.project.core.model.LocationResponseModel
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.registerDomain.Device
import com.zalrebex.project.core.registerDomain.LocationInfo
import com.zalrebex.project.core.registerDomain.Register

/**
 * What the registration screens ask of the data source: the user's country, this device, the
 * location chosen for the registration, and the server's answer to a registration.
 */
class RegistrationRepository(private val dataSource: RegistrationDataSource) {

    suspend fun getCountry(): LocationResponseModel = dataSource.getCountry() as LocationResponseModel

    suspend fun getDevice(): Device = dataSource.getDevice() as Device

    suspend fun addLocationInfo(locationInfo: LocationInfo) {
        dataSource.addLocation(locationInfo)
    }

    suspend fun getLocationInfo(): LocationInfo? = dataSource.getLocation() as LocationInfo?

    @Suppress("UNCHECKED_CAST")
    suspend fun getRegistrationResult(device: Device, time: String?): ServiceResult<Register>? =
        dataSource.getRegistrationResult(device, time) as ServiceResult<Register>?
}
