package com.zalrebex.project.core.Requests

import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.asyncThread
import java.io.IOException

/** Asks the server which of numbers (and e-mail addresses) belong to the app's users. */
class CheckNumbersRequest(private val numbers: List<String>, private val emails: List<String>) {

    /**
     * Off the main thread; callback gets the answer's list of {registered, fullNumber, email,
     * profileInfo}, or the error, with the HTTP code (0 without an answer).
     */
    fun sendRequestAsync(callback: (response: Any?, error: Exception?, httpCode: Int) -> Unit) {
        asyncThread { sendRequest(callback) }
    }

    /** The same on the caller's (background) thread. */
    fun sendRequest(callback: (response: Any?, error: Exception?, httpCode: Int) -> Unit) {
        try {
            val result = ZangiHTTPServices.getInstance().checkNumbers(numbers, emails, false)
            if (result.isOk) callback(result.body, null, 200) else callback(null, Exception(result.message), 200)
        } catch (e: IOException) {
            callback(null, e, 0)
        }
    }
}
