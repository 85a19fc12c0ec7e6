/*
 * Builds the register page's view and sends its Continue button and Google account to
 * RegistrationScreenViewModel, with this page as the listener for the answers. Continue first
 * checks the address on the device. Only a valid address gets a progress dialog and a server
 * check. The server's answers return as showAlertDialog, showUserExistAlertDialog or registerOk.
 * The listener methods not written here, such as goToPinScreen, showToast and setUserData, come
 * from LoginPage.
 */
package com.zalrebex.project.screens.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.zalrebex.project.R
import com.zalrebex.project.screens.ui.EnterUserIdUI
import com.zalrebex.project.utils.ProgressDialogUtils

/**
 * The register page: an e-mail address (or a Google account). Continue asks the server about the
 * address (RegistrationScreenViewModel): a taken address is told so, a new one gets its PIN page.
 */
class RegistrationScreen : LoginPage(), RegistrationScreenListener {
    private lateinit var viewModel: RegistrationScreenViewModel
    private lateinit var ui: EnterUserIdUI

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(this).get(RegistrationScreenViewModel::class.java)
        viewModel.loadModel(this)
        ui = EnterUserIdUI(requireContext())
        ui.tvTitle?.setText(R.string.register)
        // Registration here is by e-mail only, so the three number fields are hidden. The safe
        // calls skip any field the UI does not have.
        for (phone in listOf(ui.countryName, ui.countryCode, ui.userId)) phone?.visibility = View.GONE
        ui.enterUserEmail?.visibility = View.VISIBLE
        ui.continueBtn?.setOnClickListener {
            // The trim lets an address typed with surrounding spaces pass validation.
            val email = ui.enterUserEmail?.text.toString().trim()
            if (!viewModel.emailValidate(email)) {
                showToast(R.string.email_is_not_valid)
            } else {
                // The dialog goes up only after local validation passes, so an invalid address
                // gets a toast and no request.
                ProgressDialogUtils.showDialog(activity, "", getString(R.string.progress_text_check_number), true)
                viewModel.checkUserRegistrationStatus(email, this)
            }
        }
        val page = LinearLayout(requireContext())
        page.orientation = LinearLayout.VERTICAL
        // A height of 0 with weight 1 gives the form all the room the Google button below it
        // leaves.
        page.addView(ui, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        page.addView(googleButton())
        return page
    }

    override fun setLoginBy() {
    }

    /**
     * The cancelable flag is not passed on; both alerts go through LoginPage's alert.
     */
    override fun showAlertDialog(message: String?, cancelable: Boolean) = alert(message)

    override fun showUserExistAlertDialog() = alert(R.string.user_already_exists)

    /**
     * A finished registration ends the same way as a sign-in, through LoginPage's signedIn.
     */
    override fun registerOk() = signedIn()

    /**
     * The account is passed on unchanged, even when it is null; the view model decides what to do
     * with it.
     */
    override fun onGoogleAccount(account: GoogleSignInAccount?) {
        viewModel.startRegistrationProcessWithGoogle(account, this)
    }
}
