package com.zalrebex.project.screens.register

import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.zalrebex.project.R
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils

/**
 * What the sign-in and register pages share: the user they are for, as their view models hand it
 * on (from any thread), the Google button, and the steps on to the PIN page and, once signed in,
 * the profile page (both in RegistrationActivity).
 */
abstract class LoginPage : BaseScreen() {
    protected var regionCode = ""
    protected var countryCode = ""
    protected var countryName = ""
    protected var number: String? = null
    protected var email: String? = null
    private var registerObject: RegistrationObjact? = null

    protected val login: LoginActivity?
        get() = activity as LoginActivity?

    fun setUserData(regionCode: String, countryCode: String, countryName: String, number: String?, email: String?) {
        this.regionCode = regionCode
        this.countryCode = countryCode
        this.countryName = countryName
        this.number = number?.takeIf { it.isNotEmpty() }
        this.email = email?.takeIf { it.isNotEmpty() }
    }

    fun setRegisterObject(registrationObjact: RegistrationObjact) {
        registerObject = registrationObjact
    }

    fun setUserDataWithGoogleSignIn(profile: Profile?, number: String, email: String) {
        this.number = number.takeIf { it.isNotEmpty() }
        this.email = email.takeIf { it.isNotEmpty() }
        if (profile != null) ZangiProfileServiceImpl.getInstance().setMyProfile(profile)
    }

    fun goToPinScreen() = mainThread {
        login?.startRegistration(RegistrationActivity.StackEnum.ENTER_PIN, registerObject ?: user())
    }

    fun showToast(res: Int) = mainThread { showCustomToast(context, res) }

    protected fun alert(message: String?) = mainThread { AlertDialogUtils.showAlertWithMessage(activity, message, true) }

    protected fun alert(messageId: Int) = mainThread { AlertDialogUtils.showAlertWithMessage(activity, messageId, true) }

    /** Signed in: on to the profile page. */
    protected fun signedIn() = mainThread {
        login?.startRegistration(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK, user())
    }

    private fun user() = RegistrationObjact(number, email, number ?: email, countryCode, regionCode, false, countryName)

    /** Google's sign-in page; its answer goes to onGoogleAccount (null: no account). */
    private val googleSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val account = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        onGoogleAccount(if (account.isSuccessful) account.result else null)
    }

    /** The Google button: Google's sign-in page. */
    protected fun googleButton() = Button(requireContext()).apply {
        id = R.id.google_sign_in_button
        setText(R.string.sign_in_with_google)
        setOnClickListener {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
            googleSignIn.launch(GoogleSignIn.getClient(requireActivity(), options).signInIntent)
        }
    }

    protected abstract fun onGoogleAccount(account: GoogleSignInAccount?)
}
