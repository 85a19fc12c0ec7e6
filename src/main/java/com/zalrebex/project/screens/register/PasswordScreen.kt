/*
 * Builds the password page in code and signs in from it. The login, whether it is an e-mail
 * address, and the country code come from the page's arguments. Tapping the button shows a
 * progress dialog and sends the typed password to signInByPassword on the request executor. Back
 * on the main thread it dismisses the dialog and reports a missing server answer or a wrong
 * password. On success it stores the returned access token and starts RegistrationActivity at
 * HTTP_REGISTRATION_OK for the account.
 */
package com.zalrebex.project.screens.register

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils

/** The password page of sign-in, for an account that has a password: the number or e-mail address signs in with it. */
class PasswordScreen : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // LOGIN must be among the arguments; without it `!!` throws and the page cannot open.
        val login = requireArguments().getString(LOGIN)!!
        val isEmail = requireArguments().getBoolean(IS_EMAIL)
        val page = LinearLayout(requireContext())
        page.orientation = LinearLayout.VERTICAL
        page.setPadding(getDp(24), getDp(24), getDp(24), getDp(24))
        val password = EditText(requireContext()).apply {
            id = R.id.password_input
            setHint(R.string.password_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val signIn = Button(requireContext()).apply {
            id = R.id.password_sign_in_button
            setText(R.string.sign_in)
        }
        page.addView(password)
        page.addView(signIn)
        signIn.setOnClickListener {
            ProgressDialogUtils.showDialog(activity, "", getString(R.string.progress_text_check_number), true)
            // The text is read here on the main thread before the hand-off, because Android views
            // must only be touched on the UI thread.
            val typed = password.text.toString()
            MainApplication.requestServiceExecutor.execute {
                val result = ZangiHTTPServices.getInstance().signInByPassword(login, typed, isEmail)
                mainThread {
                    ProgressDialogUtils.dismissCurrentDialog()
                    val account = result?.body
                    // The order matters. A null result means no server answer and gets a toast. An
                    // answer that is not OK, or has no body, counts as a wrong password. Only an
                    // OK answer with a body signs in.
                    when {
                        result == null -> showCustomToast(context, R.string.not_connected_server_error)
                        !result.isOk || account == null -> AlertDialogUtils.showAlertWithMessage(activity, R.string.wrong_password, true)
                        else -> {
                            // The token is saved before RegistrationActivity starts. The account's
                            // number also serves as its user id, and the country code is taken
                            // from the arguments.
                            ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", account.accessToken)
                            (activity as LoginActivity?)?.startRegistration(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK,
                                RegistrationObjact(account.number, account.email, account.number, requireArguments().getString(COUNTRY_CODE),
                                    null, false, null))
                        }
                    }
                }
            }
        }
        return page
    }

    /**
     * Argument keys; the login page fills them in LoginActivity.showPassword.
     */
    companion object {
        const val LOGIN = "login"
        const val IS_EMAIL = "is_email"
        const val COUNTRY_CODE = "country_code"
    }
}
