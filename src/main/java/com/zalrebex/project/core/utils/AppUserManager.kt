package com.zalrebex.project.core.utils

import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * The signed-in user as the configuration store keeps it: the number (the account id), the server's
 * access token and, for an account made with an e-mail address, that address.
 */
object AppUserManager {
    private const val USER_NUMBER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
    private const val USER_EMAIL = "IDENTITY_EMAIL.com.beint.zangi.core.c.b"
    private const val ACCESS_TOKEN = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b"

    /** The user's number, or null before sign-in. */
    val userNumber: String?
        get() = ZangiConfigurationService.getString(USER_NUMBER, null)

    /** The user's e-mail address, or null when the account has none. */
    val userEmail: String?
        get() = ZangiConfigurationService.getString(USER_EMAIL, null)

    /** The token the server gave at sign-in, or null before sign-in. */
    val accessToken: String?
        get() = ZangiConfigurationService.getString(ACCESS_TOKEN, null)

    fun isHaveEmail(): Boolean = !userEmail.isNullOrEmpty()
}
