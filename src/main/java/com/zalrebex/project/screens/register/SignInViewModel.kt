/*
 * Drives the sign-in screen: it asks the server whether an email or number is registered, stores
 * the location that the server's region code resolves to, and routes the screen through a
 * SignInListener to the pin screen, the password screen, a not-exist popup or Google sign-in.
 * checkUserRegistrationStatus is the entry point; it runs on IO, and its helpers switch to Main
 * for dialog and toast work. Location state shared across the steps lives in
 * registrationRepository, which loadModel must create first, since every access is a safe call
 * that silently does nothing while it is null. Google sign-in passes a callback into the status
 * check, so it continues only once the account is known to exist.
 */
package com.zalrebex.project.screens.register

import androidx.lifecycle.ViewModel

import com.zalrebex.project.core.data.registerData.RegistrationRepository
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.registerDomain.LocationInfo
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import com.zalrebex.project.R

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInViewModel: ViewModel(), CoroutineScope {
    var registrationRepository: RegistrationRepository? = null
    var needMakeAnalyticRequest = true

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope
     * itself.
     */
    private val job = SupervisorJob()

    /**
     * Coroutines from this scope run on Default unless a launch names another dispatcher; they
     * are cancelled when the view model is cleared.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    override fun onCleared() {
        // Cancelling the job cancels every coroutine launched from this scope, including pending
        // server checks.
        job.cancel()
        super.onCleared()
    }

    /**
     * True goes to the password screen and false to the pin screen, with no other effect.
     */
    fun changeScreen(passwordExist: Boolean, listener: SignInListener) {
        if (passwordExist) {
            listener.goToPasswordScreen()
        } else {
            listener.goToPinScreen()
        }
    }

    /**
     * Creates the repository only once, so repeated calls keep the location already stored.
     */
    fun loadModel() {
        if (registrationRepository == null) {
            registrationRepository = RegistrationRepository(RegistrationData())
        }
    }

    /**
     * Returns true only for the listed server codes; null or any other message gives false, and
     * signInWithGoogle treats a true result like a lost connection.
     */
    private fun checkResponseError(message: String?): Boolean {
        return when (message) {
            "COUNTRY_DOES_NOT_EXIST",
            "USER_BLOCKED",
            "INTERNAL_ERROR",
            "TOKEN_VALIDATION_ERROR",
            "CUSTOMER_DOES_NOT_EXIST",
            "USER_CREATION_ERROR" -> {
                true
            }
            else -> false
        }
    }

    /**
     * An unknown ISO code gives a null country, and then nothing is stored.
     */
    private suspend fun createLocationData(locationRegionCode: String?) {
        val country = CommonStorageServiceImpl.getCountryByISO(locationRegionCode)
        setCountry(country, false)
    }

    suspend fun dismissCurrentDialog() {
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
        }
    }

    suspend fun dismissDialogAndShowToast(singInListener: SignInListener, toRes: Int) {
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
            singInListener.showToast(toRes)
        }
    }

    /**
     * Fills the listener with location and email, asks the server to validate the email, and on
     * success opens the pin screen with a new registration object.
     */
    suspend fun makeEmailValidate(email: String, singInListener: SignInListener) {
        val locationInfo = registrationRepository?.getLocationInfo()
        // Only an empty region code stops here; a null location, when the repository is missing,
        // passes and sends empty strings.
        if (locationInfo?.regionCode?.isEmpty() == true) {
            dismissDialogAndShowToast(singInListener, R.string.not_connected_server_error)
            return
        }
        singInListener.setUserData(
            locationInfo?.regionCode.orEmpty(),
            locationInfo?.countryCode.orEmpty(),
            locationInfo?.countryName.orEmpty(),
            "",
            email
        )
        val response = ZangiHTTPServices.getInstance()
            .requestValidateByEmail(email, locationInfo?.regionCode, false)
        // The progress dialog is dismissed before the response is inspected, so every branch below
        // runs without it.
        dismissCurrentDialog()
        if (response != null && response.isOk) {
            val objact = RegistrationObjact("", email,
                email, locationInfo?.countryCode,
                locationInfo?.regionCode,
                true, locationInfo?.countryName,
                LoginActivity.ScreenEnum.SIGN_IN)
            // 0 is the login-by-email ordinal
            singInListener.setLoginBy(0)
            singInListener.setRegisterObject(objact)
            singInListener.goToPinScreen()
        } else if (response != null && !response.isOk) {
            singInListener.showAlert(response.message, false)
        } else if (response == null) {
            withContext(Dispatchers.Main) {
                singInListener.showToast(R.string.not_connected_server_error)
            }
        }
    }

    /**
     * An empty string gives false before the numeric check runs.
     */
    fun numberValidate(number: String) = number.isNotEmpty() && ProjectUtils.isNumeric(number)

    fun emailValidate(emailStr: String): Boolean {
        // Uses find, so it is true when the pattern matches anywhere in the input, not only the
        // whole string.
        return Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr).find()
    }

    /**
     * With rawNumber true the code is stored as plain text, for example 374 becomes "374";
     * otherwise it passes through localeFormatNumber first, and the only caller passes false.
     */
    private suspend fun setCountry(country: Country?, rawNumber: Boolean) {
        country?.let {
            val code = it.code.toString()
            val countryName = it.title
            val regionCode = it.iso
            var formatedNumber: String? = code
            if (!rawNumber) {
                formatedNumber = ProjectUtils.localeFormatNumber(it.code.toString())
            }
            registrationRepository?.addLocationInfo(LocationInfo(formatedNumber, countryName, regionCode))
        }
    }

    /**
     * Ordinal 1 puts the login in the number slot with an empty email; any other ordinal puts it
     * in the email slot with an empty number.
     */
    suspend fun setUserData(loginByEnumOrdinal: Int, singInListener: SignInListener, login: String?) {
        val locationInfo = registrationRepository?.getLocationInfo()
        // 1 is the login-by-number ordinal
        if (loginByEnumOrdinal == 1) {
            singInListener.setUserData(
                locationInfo?.regionCode.orEmpty(),
                locationInfo?.countryCode.orEmpty(),
                locationInfo?.countryName.orEmpty(),
                login,
                ""
            )
        } else {
            singInListener.setUserData(
                locationInfo?.regionCode.orEmpty(),
                locationInfo?.countryCode.orEmpty(),
                locationInfo?.countryName.orEmpty(),
                "",
                login
            )
        }
    }

    /**
     * Sends the Google ID token with the stored region code and device details, and on success
     * stores the access token and hands the profile to the listener.
     */
    suspend fun signInWithGoogle(
        singInListener: SignInListener,
        account: GoogleSignInAccount
    ) {
        val device = registrationRepository?.getDevice()
        val response = ZangiHTTPServices.getInstance()
            .requestSignInByGoogleAccount(
                account.idToken,
                registrationRepository?.getLocationInfo()?.regionCode,
                device?.deviceToken,
                device?.deviceName,
                device?.platformVersion,
                device?.appVersion,
                device?.engineVersion,
                device?.language,
                device?.platform,
                device?.pushToken
            )
        // A null response or a listed error code shows the connection toast and returns before any
        // stored value changes.
        if (response == null || checkResponseError(response.message)) {
            withContext(Dispatchers.Main) {
                ProgressDialogUtils.dismissCurrentDialog()
                singInListener.showToast(R.string.not_connected_server_error)
            }
            return
        }
        if (response.isOk && response.body != null) {
            val accessToken = response.body?.accessToken
            val profile = response.body?.profile
            ZangiConfigurationService.putString(
                "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
                accessToken
            )
            // Both keys are written as null after the token is saved; signInOk is only reached
            // after these writes.
            ZangiConfigurationService.putString(
                "REGISTRATION_OBJACT",
                null,
                true
            )
            ZangiConfigurationService.putString(
                "KILL_TIMER_TIME",
                null,
                true
            )
            singInListener.setUserDataWithGoogleSignIn(
                profile,
                response.body?.number.orEmpty(),
                response.body?.email.orEmpty()
            )

            // signInOk runs on Main; the progress dialog is not dismissed on this path.
            withContext(Dispatchers.Main) {
                singInListener.signInOk()
            }
        } else {
            // An OK response with no body is treated the same as a failed one.
            withContext(Dispatchers.Main) {
                ProgressDialogUtils.dismissCurrentDialog()
                singInListener.showToast(R.string.not_connected_server_error)
            }
        }
    }

    /**
     * Checks whether userId is registered, keying the request as "number" for ordinal 1 and
     * "email" otherwise, then routes by the userExist and passwordExist flags.
     */
    fun checkUserRegistrationStatus(
        userId: String, signInListener: SignInListener,
        loginByEnumOrdinal: Int, registerWithGoogle: (() -> Job)? = null
    ) {
        launch(Dispatchers.IO) {
            val requestBody: HashMap<String, String> = HashMap()
            if (loginByEnumOrdinal == 1) {
                requestBody["number"] = userId
            } else {
                requestBody["email"] = userId
            }
            val response = ZangiHTTPServices.getInstance()
                .checkUserRegistrationStatus(requestBody, false)
            // A null, non-OK or bodyless response ends with the connection toast.
            if (!(response != null && response.isOk && response.body != null)) {
                dismissDialogAndShowToast(signInListener, R.string.not_connected_server_error)
                return@launch
            }
            val regionCode = response.body?.regionCode
            if (regionCode.isNullOrEmpty()) {
                dismissDialogAndShowToast(signInListener, R.string.not_connected_server_error)
                return@launch
            }
            // The location is stored before the existence checks so the setUserData calls below
            // and the Google callback can read it.
            createLocationData(regionCode)
            // Missing flags count as false, so a body without userExist leads to the not-exist
            // popup.
            val userExist = response.body?.userExist ?: false
            val passwordExist = response.body?.passwordExist ?: false
            if (!userExist) {
                withContext(Dispatchers.Main) {
                    ProgressDialogUtils.dismissCurrentDialog()
                    signInListener.showNotExistUserPopup()
                }
                return@launch
            } else if (registerWithGoogle != null) {
                registerWithGoogle()
                return@launch
            }

            if (loginByEnumOrdinal != 1) {
                val locationInfo = registrationRepository?.getLocationInfo()
                signInListener.setUserData(
                    locationInfo?.regionCode.orEmpty(),
                    locationInfo?.countryCode.orEmpty(),
                    locationInfo?.countryName.orEmpty(),
                    "",
                    userId
                )
                // This launch resolves to the outer coroutine's scope, so it runs as its child on
                // the IO dispatcher.
                launch {
                    // An email account without a password goes through email validation to the pin
                    // screen; with a password it goes to the password screen.
                    if (!passwordExist) {
                        makeEmailValidate(userId, signInListener)
                    } else {
                        dismissCurrentDialog()
                        signInListener.setLoginBy(loginByEnumOrdinal)
                        changeScreen(passwordExist, signInListener)
                    }
                }
            } else {
                // A dummy number without a password is reported as a user that does not exist.
                if (ContactsManager.isDummyNumber(userId) && !passwordExist) {
                    withContext(Dispatchers.Main) {
                        ProgressDialogUtils.dismissCurrentDialog()
                        signInListener.showNotExistUserPopup()
                    }
                    return@launch
                }
                signInListener.setLoginBy(loginByEnumOrdinal)
                setUserData(loginByEnumOrdinal, signInListener, userId)
                changeScreen(passwordExist, signInListener)
                // The dialog is dismissed after the screen change is requested, unlike the email
                // path, which dismisses first.
                dismissCurrentDialog()
            }
        }
    }

    /**
     * Starts Google sign-in only when the account has both an ID token and an email, and checks
     * the email with ordinal 0 so the request uses the "email" key.
     */
    fun startRegistrationProcessWithGoogle(
        account: GoogleSignInAccount?,
        signInListener: SignInListener
    ) {
        if (account?.idToken != null && account.email != null) {
            checkUserRegistrationStatus(
                account.email!!,
                signInListener,
                0
            ) {
                // The lambda has no coroutine receiver, so this launch uses the view model's own
                // scope on the Default dispatcher.
                launch {
                    val locationInfo = registrationRepository?.getLocationInfo()
                    signInListener.setUserData(
                        locationInfo?.regionCode.orEmpty(),
                        locationInfo?.countryCode.orEmpty(),
                        locationInfo?.countryName.orEmpty(),
                        "",
                        account.email.orEmpty()
                    )
                    signInWithGoogle(signInListener, account)
                }
            }
        } else {
            // These calls run on the caller's thread, with no switch to Main.
            ProgressDialogUtils.dismissCurrentDialog()
            signInListener.showToast(R.string.not_connected_server_error)
        }
    }
}
