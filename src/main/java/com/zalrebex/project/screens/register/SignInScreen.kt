/*
 * Builds the sign-in page, switches it between number and e-mail entry, and hands a validated
 * login to SignInViewModel. byEmail tracks which form is showing and decides how Continue reads
 * and checks the input. loginBy is the mode the view model reports back through setLoginBy, and it
 * picks which stored value goToPasswordScreen passes on. A login is sent with 0 for e-mail and 1
 * for a number. View-model callbacks may come from a background thread, so the ones that touch the
 * UI here go through mainThread.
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
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.ui.EnterUserIdUI
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils

/**
 * The sign-in page: a number with its calling code or, switched, an e-mail address. Continue asks
 * the server about the account (SignInViewModel) and goes on to the password page or the PIN page.
 */
class SignInScreen : LoginPage(), SignInListener {
    private lateinit var viewModel: SignInViewModel
    private lateinit var ui: EnterUserIdUI
    /**
     * Starts false because onCreateView opens the number form through showEmail(false).
     */
    private var byEmail = false
    /**
     * 1 means a number and any other value means e-mail, the same as the flag onContinue sends. It
     * stays 1 until the view model calls setLoginBy.
     */
    private var loginBy = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(this).get(SignInViewModel::class.java)
        viewModel.loadModel()
        ui = EnterUserIdUI(requireContext())
        ui.tvTitle?.setText(R.string.sign_in)
        ui.countryCode?.setText(ZangiEngineUtils.getZipCode())
        ui.switchScreenButton?.visibility = View.VISIBLE
        // Each tap flips to the other form and relabels the button.
        ui.switchScreenButton?.setOnClickListener { showEmail(!byEmail) }
        ui.continueBtn?.setOnClickListener { onContinue() }
        // Setting the views and byEmail in one call keeps them in step from the start.
        showEmail(false)
        val page = LinearLayout(requireContext())
        page.orientation = LinearLayout.VERTICAL
        page.addView(ui, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        page.addView(googleButton())
        return page
    }

    private fun showEmail(email: Boolean) {
        byEmail = email
        val phone = if (email) View.GONE else View.VISIBLE
        ui.countryName?.visibility = phone
        ui.countryCode?.visibility = phone
        ui.userId?.visibility = phone
        ui.enterUserEmail?.visibility = if (email) View.VISIBLE else View.GONE
        ui.switchScreenButton?.setText(if (email) R.string.sign_in_with_number else R.string.sign_in_with_email)
    }

    private fun onContinue() {
        // Each branch gives null when the input fails its check, so the single null test below
        // covers both. A null from getE164WithoutPlus also ends in the toast.
        val login = if (byEmail) {
            ui.enterUserEmail?.text.toString().trim().takeIf { viewModel.emailValidate(it) }
        } else {
            ZangiEngineUtils.getE164WithoutPlus(ui.userId?.text.toString(), ui.countryCode?.text.toString(), false)
                ?.takeIf { viewModel.numberValidate(it) }
        }
        if (login == null) {
            showToast(if (byEmail) R.string.email_is_not_valid else R.string.number_is_not_valid)
            return
        }
        ProgressDialogUtils.showDialog(activity, "", getString(R.string.progress_text_check_number), true)
        // The third argument tells the view model how the login was typed: 0 for e-mail, 1 for a
        // number.
        viewModel.checkUserRegistrationStatus(login, this, if (byEmail) 0 else 1)
    }

    override fun goToPasswordScreen() {
        // The login comes from LoginPage's stored number or email, not from the input fields.
        val login = if (loginBy == 1) number else email
        // With no stored login, nothing happens. loginBy != 1 tells showPassword that the login is
        // an e-mail address.
        mainThread { if (login != null) this.login?.showPassword(login, loginBy != 1, countryCode) }
    }

    override fun setLoginBy(loginBy: Int) {
        this.loginBy = loginBy
    }

    override fun showAlert(message: String?, cancelable: Boolean) = alert(message)

    override fun signInOk() = signedIn()

    /** No account: the alert's Register opens the register page. */
    override fun showNotExistUserPopup() = mainThread {
        // Only Register has a listener, which opens the register page. Cancel just closes the
        // alert.
        AlertDialogUtils.showAlertWithMessage(activity, R.string.app_name, R.string.user_does_not_exist, R.string.register, R.string.cancel,
            { _, _ -> login?.showScreen(LoginActivity.ScreenEnum.REGISTER) }, null, true)
    }

    override fun onGoogleAccount(account: GoogleSignInAccount?) {
        // Same path as the register page: the account goes to the view model, which answers
        // through this listener.
        viewModel.startRegistrationProcessWithGoogle(account, this)
    }
}
