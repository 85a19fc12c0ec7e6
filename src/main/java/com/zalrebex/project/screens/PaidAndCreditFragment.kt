/*
 * Fetches payment history and call history from the server and turns each record into one text
 * line for LinesListFragment to list, all payments before all calls.
 */
package com.zalrebex.project.screens

import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.settings.more.settings.LinesListFragment
import java.text.DateFormat
import java.util.Date

/** The user's top-ups and paid calls, newest as the server sends them: one line each. */
class PaidAndCreditFragment : LinesListFragment() {
    override val titleId = R.string.paid_calls_credit_history

    override fun load(): ServiceResult<List<String>> {
        val server = ZangiHTTPServices.getInstance()
        val credits = server.getPaymentHistory(false)
        val calls = server.getCallHistory(false)
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val result = ServiceResult<List<String>>()
        // The result is ok only when both requests are, but the lines from whichever request
        // answered are kept either way; a null body adds no lines.
        result.isOk = credits.isOk && calls.isOk
        result.body = credits.body.orEmpty().map {
            // listOfNotNull drops missing parts before joining, so a payment with amount "5",
            // currency "USD", no method and no date becomes "5 USD".
            listOfNotNull(it.amount + " " + it.currency.orEmpty(), it.method, it.paymentDate?.let { time -> format.format(Date(time)) })
                .joinToString(" · ")
        } + calls.body.orEmpty().map {
            listOfNotNull(it.callee, it.duration, it.amount, it.eventDate?.let { time -> format.format(Date(time)) })
                .joinToString(" · ")
        }
        return result
    }
}
