/*
 * Runs the welcome screen of the login flow, where the user accepts the privacy terms and then
 * registers or switches to sign-in. onCreate takes the hosting LoginActivity as a weakly held
 * listener, and onCreateView builds the UI and wires its clicks. onViewCreated then obtains the
 * view model and observes its LiveData, showing toasts or retry dialogs and, when registration
 * completes, handing the user data to the activity and moving to REGISTER_OK. The consent checkbox
 * and the view model's accessPrivacyPolicy flag mirror each other, and every register path goes
 * through executeRegisterAction.
 */
package com.zalrebex.project.screens.register

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.endtoend.services.removeCryptKeyFromServer
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.managers.RegistrationAnalyticManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.SpannableBuilderManager
import com.zalrebex.project.utils.AlertDialogUtils

import java.lang.ref.WeakReference

import res.StringRes
import res.StyleRes

class RegisterOrSignIn : BaseScreen() {

    companion object {
        val TAG = "RegisterOrSignIn"
    }

    /**
     * Set only when the host is a LoginActivity; otherwise it stays null and every navigation or
     * analytics call below does nothing. The weak reference keeps this fragment from holding the
     * activity alive.
     */
    var loginPagesListener: WeakReference<LoginPagesListener>? = null
    private var viewModel: RegisterOrSignInViewModel? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast assumes LoginActivity implements LoginPagesListener.
        if (getActivity() != null && getActivity() is LoginActivity) {
            loginPagesListener = WeakReference(getActivity() as LoginPagesListener)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Falls back from the fragment context to the activity and then to the application
        // context, so the UI can always be built.
        val context = getContext() ?: getActivity() ?: MainApplication.mainContext
        val registerOrSignInUi = RegisterOrSignInUi(context)

        registerOrSignInUi.initAndSetPrivacyPolicyTextAndLogic({
            this@RegisterOrSignIn.termsOfUseClick()
        }, {
            this@RegisterOrSignIn.privacyPolicyClick()
        })

        registerOrSignInUi.checkBox?.setOnCheckedChangeListener { _, isChecked ->
            viewModel?.accessPrivacyPolicy = isChecked
        }

        // viewModel is assigned only in onViewCreated, so on the first view creation this is null
        // and the box starts unchecked. On a later rebuild it restores the stored consent. Setting
        // it here also fires the listener above, which writes the same value back.
        registerOrSignInUi.checkBox?.isChecked = viewModel?.accessPrivacyPolicy ?: false


        registerOrSignInUi.signInTextView?.setOnClickListener {
            loginPagesListener?.get()?.showScreen(LoginActivity.ScreenEnum.SIGN_IN)
        }

        // Registration starts only with the box ticked; otherwise the user is asked to accept the
        // terms in a dialog.
        registerOrSignInUi.registerButton?.setOnClickListener {
            if (registerOrSignInUi.checkBox?.isChecked == true) {
                viewModel?.executeRegisterAction(getActivity())
            } else {
                if (getContext() == null) {
                    return@setOnClickListener
                }
                showReadAndAcceptPrivacyDialog(registerOrSignInUi)
            }
        }

        // A stored last username means a crypt key may still be on the server
        if (ZangiConfigurationService.getString("LAST_USERNAME.com.beint.zangi.core.c.b", null) != null) {
            // Runs every time the view is built, for as long as that setting holds a value.
            CryptManager.removeCryptKeyFromServer()
        }

        return registerOrSignInUi
    }

    override fun onResume() {
        // The analytics event is sent before super.onResume, and the current screen is recorded
        // after it.
        loginPagesListener?.get()?.makeAnalyticRequest(RegistrationAnalyticManager.RegisterAnalyticType.STATE_WELCOME)
        super.onResume()
        loginPagesListener?.get()?.setCurrentScreen(LoginActivity.ScreenEnum.REGISTER_OR_SIGN_IN)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model outlives view rebuilds. loadModel is
        // called on each one.
        viewModel = ViewModelProvider(this).get(RegisterOrSignInViewModel::class.java)
        viewModel?.loadModel()

        // Null and 0 both mean "no message", as for the dialog below.
        viewModel?.infoToastMessageId?.observe(viewLifecycleOwner) { messageId ->
            if (messageId != null && messageId != 0) {
                showCustomToast(context, messageId)
            }
        }
        // The retry button dismisses the dialog and runs registration again.
        viewModel?.infoDialogMessageId?.observe(viewLifecycleOwner) { messageId ->
            if (messageId != null && messageId != 0) {
                showInfoDialog(
                    messageId,
                    StringRes.button_try_again,
                    StringRes.cancel,
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog?.dismiss()
                        viewModel?.executeRegisterAction(getActivity())
                    })
            }
        }
        viewModel?.infoDialogMessageText?.observe(viewLifecycleOwner) { messageText ->
            if (messageText == null) {
                return@observe
            }
            // Text messages pass -1 where the id-based dialog passes button_try_again for the
            // positive button. The same listener still re-runs registration.
            showInfoDialog(
                messageText,
                -1,
                StringRes.cancel,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog?.dismiss()
                    viewModel?.executeRegisterAction(getActivity())
                })
        }

        // Only null is skipped here, and the value is used as a string resource id for the HTML
        // dialog.
        viewModel?.infoHtmlDialogMessageText?.observe(viewLifecycleOwner) { messageId ->
            if (messageId == null) {
                return@observe
            }
            showHtmlInfoDialog(
                messageId,
                -1,
                StringRes.cancel,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog?.dismiss()
                    viewModel?.executeRegisterAction(getActivity())
                })
        }

        // Missing location fields or a missing user id become empty strings, and the fifth
        // argument is always empty. Navigation to REGISTER_OK happens right after the data is
        // handed over.
        viewModel?.completeRegister?.observe(viewLifecycleOwner) { completeRegisterData ->
            loginPagesListener?.get()?.setUserData(
                completeRegisterData.locationInfo?.regionCode ?: "",
                completeRegisterData.locationInfo?.countryCode ?: "",
                completeRegisterData.locationInfo?.countryName ?: "",
                completeRegisterData.userId ?: "", "",
                completeRegisterData.profile,
                completeRegisterData.virtualNetworkList
            )
            loginPagesListener?.get()?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
        }
    }


    /**
     * The link text is resolved through the application context, so it works even when the
     * fragment is detached.
     */
    internal fun privacyPolicyClick() {
        openBrowser(MainApplication.mainContext.getString(StringRes.privacy_policy_link))
    }

    internal fun termsOfUseClick() {
        openBrowser(MainApplication.mainContext.getString(StringRes.terms_of_use_link))
    }

    /**
     * Opens the URL only if the fragment has an activity and some app can handle ACTION_VIEW for
     * it; otherwise nothing happens and no error is shown.
     */
    private fun openBrowser(url: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        val packageManager = activity?.packageManager
        if (packageManager != null && i.resolveActivity(packageManager) != null) {
            // NEW_TASK launches the browser as its own task rather than on top of the login task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity?.startActivity(i)
        }
    }


    /**
     * Same as the id-based showInfoDialog below, but the message resource is rendered as HTML. The
     * title is always app_name.
     */
    private fun showHtmlInfoDialog(
        messageId: Int,
        positiveButtonId: Int,
        negativeButtonId: Int,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialogUtils.showHtmlAlertWithMessage(
            getContext(),
            StringRes.app_name,
            messageId,
            positiveButtonId,
            negativeButtonId,
            listener,
            null,
            true
        )
    }

    /**
     * Id-based variant, picked when the view model reports a string resource id.
     */
    private fun showInfoDialog(
        messageId: Int,
        positiveButtonId: Int,
        negativeButtonId: Int,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialogUtils.showAlertWithMessage(
            getContext(),
            StringRes.app_name,
            messageId,
            positiveButtonId,
            negativeButtonId,
            listener,
            null,
            true
        )
    }

    /**
     * Overload for a ready-made message string, used when the view model reports text rather than
     * a resource id.
     */
    private fun showInfoDialog(
        messageText: String,
        positiveButtonId: Int,
        negativeButtonId: Int,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialogUtils.showAlertWithMessage(
            getContext(),
            StringRes.app_name,
            messageText,
            positiveButtonId,
            negativeButtonId,
            listener,
            null,
            true
        )
    }

    /**
     * Returns quietly when detached, because both the message string and the dialog builder need a
     * context.
     */
    private fun showReadAndAcceptPrivacyDialog(registerUi: RegisterOrSignInUi) {
        if (getContext() == null) {
            return
        }
        val message = getContext()!!.getString(StringRes.please_accept_privacy_policy);
        // The terms and privacy spans call the same handlers as the links on the main screen.
        val privacyPolicySpannableBuilder = SpannableBuilderManager.getPrivacyPolicySpannableBuilder(message, { termsOfUseClick() }, { privacyPolicyClick() })
        val builder = AlertDialog.Builder(getContext()!!, StyleRes.CustomAlertDialog)
        builder.setTitle(StringRes.app_name)
        builder.setMessage(privacyPolicySpannableBuilder)
        builder.setCancelable(true)
        // Accepting ticks the box, which sets the view model's consent flag through its listener,
        // and then registers.
        builder.setPositiveButton(StringRes.accept) { dialog, which ->
            registerUi.checkBox?.isChecked = true
            viewModel?.executeRegisterAction(getActivity())
        }
        // With a null listener, Decline just closes the dialog; the box stays unchecked and
        // nothing is registered.
        builder.setNegativeButton(StringRes.decline_btn, null)
        val alertDialog = builder.create()
        // The message TextView can only be found after show() has built the dialog, so the lookup
        // must follow this call.
        alertDialog.show()
        // Make the links in the message clickable
        val messageTextView = alertDialog.findViewById<TextView>(android.R.id.message)
        messageTextView?.movementMethod = LinkMovementMethod.getInstance()
    }
}
