/*
 * Shows a long not-connected toast with the application context, then passes false to the
 * completion, the same failure path as InvalidNumberToast.
 */
package com.zalrebex.project.screens.contacts

import android.widget.Toast
import com.zalrebex.project.MainApplication
import res.StringRes

internal class NotConnectedToast(
    private val completion: (Boolean) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        Toast.makeText(MainApplication.mainContext, StringRes.not_connected, Toast.LENGTH_LONG).show()
        completion(false)
    }
}
