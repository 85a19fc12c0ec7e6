/*
 * Supplies registration inputs, namely the country, the device and a stored location, and requests
 * a registration result for a Device and a time string. Each call suspends through a Continuation.
 */
package com.zalrebex.project.core.data.registerData;

import com.zalrebex.project.core.registerDomain.Device;
import com.zalrebex.project.core.registerDomain.LocationInfo;

import kotlin.coroutines.Continuation;

public interface RegistrationDataSource {
    Object getCountry(Continuation continuation);

    Object getDevice(Continuation continuation);

    Object addLocation(LocationInfo locationInfo, Continuation continuation);

    Object getLocation(Continuation continuation);

    Object getRegistrationResult(Device device, String time, Continuation continuation);
}
