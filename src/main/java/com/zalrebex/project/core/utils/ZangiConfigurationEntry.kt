package com.zalrebex.project.core.utils

/** Keys of the configuration store (ZangiConfigurationService) that the registration pages read. */
object ZangiConfigurationEntry {
    /** The push service's registration id of this device, sent with the device at registration and sign-in. */
    const val PROPERTY_REG_ID = "PROPERTY_REG_ID"
}
