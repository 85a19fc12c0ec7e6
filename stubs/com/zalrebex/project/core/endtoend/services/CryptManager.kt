package com.zalrebex.project.core.endtoend.services

/**
 * Stand-in for the app's end-to-end encryption, whose keys live on a key server this build does
 * not have: it holds no keys and decrypts nothing.
 */
object CryptManager {

    /** Test switch that shows messages without decrypting them; nothing is decrypted here anyway. */
    fun setTurnOffDecryption(turnOff: Boolean) {
    }

    /** Deletes the user's keys here and on the key server; there are none without the key server. */
    fun deleteMyKeys() {
    }
}
