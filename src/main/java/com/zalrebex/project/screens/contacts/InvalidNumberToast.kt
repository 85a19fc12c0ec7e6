/*
 * Shows a long invalid-number toast with the application context, then reports failure to the
 * completion, so callers see a false result.
 */
package com.zalrebex.project.screens.contacts

import android.widget.Toast
import com.zalrebex.project.MainApplication
import res.StringRes

internal class InvalidNumberToast(
    private val completion: (Boolean) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        Toast.makeText(MainApplication.mainContext, StringRes.invalid_number, Toast.LENGTH_LONG).show()
        completion(false)
    }
}
