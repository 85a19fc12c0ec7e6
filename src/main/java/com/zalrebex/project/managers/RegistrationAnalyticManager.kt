package com.zalrebex.project.managers

/** The steps of registration the app's server counts (ANALYTIC_STATE_<type> requests). */
object RegistrationAnalyticManager {
    enum class RegisterAnalyticType {
        STATE_WELCOME
    }
}
