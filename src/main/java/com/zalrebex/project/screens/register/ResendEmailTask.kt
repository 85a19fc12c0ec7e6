package com.zalrebex.project.screens.register

import android.os.AsyncTask
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import java.lang.ref.WeakReference

/**
 * Has the server send the PIN to the e-mail address again (the PIN page's resend button). On success
 * the page's countdown starts over and the attempt is kept, as after getVerify; a refusal shows the
 * server's message, no answer the server error.
 */
@Suppress("DEPRECATION")
class ResendEmailTask(private val email: String, private val regionCode: String, fragment: EnterPinFragment) :
    AsyncTask<Void, Void, ServiceResult<String>?>() {
    private val fragment = WeakReference(fragment)

    override fun doInBackground(vararg params: Void?): ServiceResult<String>? =
        ZangiHTTPServices.getInstance().requestValidateByEmail(email, regionCode, false)

    override fun onPostExecute(result: ServiceResult<String>?) {
        ProgressDialogUtils.dismissCurrentDialog()
        val page = fragment.get() ?: return
        val manager = page.screenManager ?: return
        when {
            result == null -> page.showAlertWithMessage(R.string.not_connected_server_error)
            result.isOk -> {
                page.startTimer(EnterPinFragment.Waiting.PIN_SMS)
                page.registrationObj = RegistrationObjact(manager.userNumber, manager.userEmail, manager.userID, manager.countryCode,
                    manager.countryIso, manager.isNewUser, manager.countryName)
            }
            else -> AlertDialogUtils.showAlertWithMessage(page.activity, result.message, false)
        }
    }
}
