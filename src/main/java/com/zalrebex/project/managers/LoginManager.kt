package com.zalrebex.project.managers

import android.app.Activity
import android.content.Intent
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ZangiEngineUtils

/** The signed-in identity: forgetting it on sign-out and going back to the app's start. */
object LoginManager {
    private const val PHONE_NUMBER = "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b"
    private val IDENTITY_KEYS = listOf(
        "IDENTITY_USERNAME.com.beint.zangi.core.c.b",
        "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
        PHONE_NUMBER,
        "IDENTITY_EMAIL.com.beint.zangi.core.c.b",
        "DID_NUMBER`com.zalrebex.zangi.core.c.b"
    )

    /**
     * Keeps the account a login page signed in (its token is stored by the page): the user's number
     * (the account id), the e-mail it was made with, and the registration country's calling code.
     */
    fun signedIn(number: String?, email: String?, zipCode: String?) {
        ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", number, true)
        ZangiConfigurationService.putString(PHONE_NUMBER, number, true)
        ZangiConfigurationService.putString("IDENTITY_EMAIL.com.beint.zangi.core.c.b", email?.takeIf { it.isNotEmpty() }, true)
        if (!zipCode.isNullOrEmpty()) ZangiConfigurationService.putString(ZangiEngineUtils.ZIP_CODE_KEY, zipCode, true)
    }

    /** Whether the app signs the user in by itself at start: true while an account is kept on the device. */
    val autoLogin: Boolean
        get() = !AppUserManager.accessToken.isNullOrEmpty()

    /** Forgets the number the user registered with, so the next start asks for one. */
    fun clearCurrentRegistrationNumber() {
        ZangiConfigurationService.putString(PHONE_NUMBER, null, true)
    }

    /** Leaves the messaging server, forgets the signed-in identity and restarts the app at its launcher screen. */
    fun afterLogout(activity: Activity) {
        RegistrationService.stop()
        IDENTITY_KEYS.forEach { ZangiConfigurationService.putString(it, null, true) }
        val start = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(start)
    }
}
