package com.zalrebex.project.push

/** The platform services a device offers for push and maps. */
enum class DeviceServices {
    GOOGLE_SERVICES
}
