package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.utils.ZangiEngineUtils
import java.io.IOException

/**
 * The numbers the user blocked, kept by the server (whose messaging drops what they send to the
 * user) and known here from its last answer. Its calls talk to the server: run them off the main thread.
 */
object BlockContactServiceImpl {
    private val blocked = LinkedHashSet<String>()

    @JvmStatic
    fun getInstance(): BlockContactServiceImpl = this

    /** Blocks number (put in E.164 form with the user's zip code); false without an answer. */
    fun blockContactNumber(number: String?, zipCode: String?): Boolean = send(e164(number, zipCode), null)

    /** Unblocks number; false without an answer. */
    fun unblockContactNumber(number: String?, zipCode: String?): Boolean = send(null, e164(number, zipCode))

    /** Asks the server for the blocked numbers; false without an answer. */
    fun refreshBlockedNumbers(): Boolean = send(null, null)

    /** Whether number was blocked at the server's last answer. */
    fun isBlocked(number: String?, zipCode: String?): Boolean = synchronized(blocked) { e164(number, zipCode) in blocked }

    private fun e164(number: String?, zipCode: String?): String? =
        number?.let { ZangiEngineUtils.getE164WithoutPlus(it, zipCode, true) }

    private fun send(block: String?, unblock: String?): Boolean {
        val result = try {
            ZangiHTTPServices.getInstance().blockContacts(block, unblock, false)
        } catch (e: IOException) {
            return false
        }
        val numbers = result.body.takeIf { result.isOk } ?: return false
        synchronized(blocked) {
            blocked.clear()
            blocked.addAll(numbers)
        }
        return true
    }
}
