/*
 * Sends a text through ZangiHTTPServices sendSms on a background thread and reports the result on
 * the given ConversationView.
 */
package com.zalrebex.project.screens.sms

import android.content.Intent
import android.os.AsyncTask

import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices

class SendMessageGsmTask(
    private val to: String,
    private val message: String,
    private val conversationView: ConversationView,
) : AsyncTask<String, String, ServiceResult<String>>() {

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: String?): ServiceResult<String> {
        // The arguments passed to execute are ignored, and the third sendSms argument is always
        // false.
        return ZangiHTTPServices.getInstance().sendSms(to, message, false)
    }

    /**
     * A null result, or a body other than OK, shows the generic error. OK broadcasts the delivered
     * action. A null body whose message is exactly "Not enough credit" shows the balance alert.
     */
    override fun onPostExecute(result: ServiceResult<String>?) {
        super.onPostExecute(result)
        if (result == null) {
            conversationView.showInfoMessage(R.string.error_message)
        } else if (result.body != null) {
            if (result.body == "OK") {
                conversationView.activity?.sendBroadcast(Intent("com.zalrebex.dial.XMPP_MESSAGE_IS_DELIVERED"))
            } else {
                conversationView.showInfoMessage(R.string.error_message)
            }
        } else {
            if (result.message == "Not enough credit") {
                conversationView.noBalanceAlert(R.string.not_enough_credit, R.string.titel_zangi)
            } else {
                conversationView.showInfoMessage(R.string.error_message)
            }
        }
    }
}
