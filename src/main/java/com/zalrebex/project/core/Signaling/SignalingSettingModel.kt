package com.zalrebex.project.core.Signaling

/** The account settings the signalling server sends at registration: premium ("1") and ban. */
class SignalingSettingModel(var premium: String? = null, var settings: Settings? = null) {

    /** ban: how long the account is banned for; 0 when it is not. */
    class Settings(var ban: Long? = null)
}
