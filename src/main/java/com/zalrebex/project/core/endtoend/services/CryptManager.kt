package com.zalrebex.project.core.endtoend.services

import android.util.Base64
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThread
import java.io.IOException
import java.security.KeyPairGenerator

/**
 * The user's end-to-end keys: a key pair made on this device, whose public half the server keeps
 * for the user (ADD_CRYPT_KEY) until the user leaves (REMOVE_CRYPT_KEY).
 */
object CryptManager {
    private const val TAG = "CryptManager"
    private const val PRIVATE_KEY = "CRYPT_PRIVATE_KEY"
    private const val PUBLIC_KEY = "CRYPT_PUBLIC_KEY"

    /** The user whose key the server may still keep, with the token that signs the user in. */
    internal const val LAST_USERNAME = "LAST_USERNAME.com.beint.zangi.core.c.b"
    internal const val LAST_PASSWORD = "LAST_PASSWORD.com.beint.zangi.core.c.b"

    /** The encryption test rows' switch: incoming messages are not decrypted while it is on. */
    @Volatile
    private var turnOffDecryption = false

    fun setTurnOffDecryption(turnOff: Boolean) {
        turnOffDecryption = turnOff
    }

    /** Makes the user's key pair when there is none, and gives its public half to the server. */
    fun addKeysToServer() {
        val publicKey = ZangiConfigurationService.getString(PUBLIC_KEY, null) ?: run {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            ZangiConfigurationService.putString(PRIVATE_KEY, Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP), true)
            Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP).also { ZangiConfigurationService.putString(PUBLIC_KEY, it, true) }
        }
        try {
            ZangiHTTPServices.getInstance().addCryptKey(publicKey, false)
        } catch (e: IOException) {
            Log.e(TAG, "the key was not sent: " + e.message)
        }
    }

    /**
     * Forgets the user's keys here. The server's copy is removed in the background; until the server
     * confirms, the user is kept as the last user, whose key removeCryptKeyFromServer removes.
     */
    fun deleteMyKeys() {
        ZangiConfigurationService.putString(PRIVATE_KEY, null, true)
        ZangiConfigurationService.putString(PUBLIC_KEY, null, true)
        val number = AppUserManager.userNumber
        if (!number.isNullOrEmpty()) {
            ZangiConfigurationService.putString(LAST_USERNAME, number, true)
            ZangiConfigurationService.putString(LAST_PASSWORD, AppUserManager.accessToken, true)
        }
        removeCryptKeyFromServer()
    }
}

/** In the background: removes the last user's key from the server, and forgets that user once it is gone. */
fun CryptManager.removeCryptKeyFromServer() {
    val number = ZangiConfigurationService.getString(CryptManager.LAST_USERNAME, null) ?: return
    val token = ZangiConfigurationService.getString(CryptManager.LAST_PASSWORD, null)
    asyncThread {
        val removed = try {
            ZangiHTTPServices.getInstance().removeCryptKey(number, token, false).isOk
        } catch (e: IOException) {
            false
        }
        if (removed) {
            ZangiConfigurationService.putString(CryptManager.LAST_USERNAME, null, true)
            ZangiConfigurationService.putString(CryptManager.LAST_PASSWORD, null, true)
        }
    }
}
