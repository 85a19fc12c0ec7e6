package com.zalrebex.project.core.events

/** The outcome of a registration on the signalling server. */
enum class RegistrationEventTypes {
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_OK
}
