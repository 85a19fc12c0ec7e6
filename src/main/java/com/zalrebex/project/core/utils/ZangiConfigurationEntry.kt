package com.zalrebex.project.core.utils

/** Keys of the configuration store that several parts share. */
object ZangiConfigurationEntry {
    /** The push service's registration id of this device, sent with the device at registration. */
    const val PROPERTY_REG_ID = "PROPERTY_REG_ID"
}
