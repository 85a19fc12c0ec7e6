/*
 * Drives the registration screen: it asks the server whether an email is already registered, fills
 * the country fields from the region code the server returns, and then either sends an email
 * validation request that leads to the PIN screen or signs in with a Google ID token and stores
 * the returned access token. Work runs in the ViewModel's own coroutine scope and is cancelled in
 * onCleared; network calls run off the main thread, and dialog and toast calls switch to Main.
 * loadModel should run before Google sign-in so device details are sent, and
 * checkUserRegistrationStatus must fill the country fields before either branch reads them.
 * Failures close the progress dialog and show the same connection-error toast.
 */
package com.zalrebex.project.screens.register

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.UserRegistrationStatus
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.regex.Matcher
import kotlin.coroutines.CoroutineContext
import resources.StringRes

/**
 * The ViewModel is its own CoroutineScope, so a bare launch in this class runs on
 * Dispatchers.Default under job.
 */
class RegistrationScreenViewModel: ViewModel(), CoroutineScope {

    /**
     * Set once by loadModel; while it is null, signInWithGoogle sends null for every device field.
     */
    private var deviceData: DeviceData? = null
    /**
     * All three country fields stay empty until setCountry receives a non-null country, and
     * makeEmailValidate refuses to send while regionCode or countryCode is empty.
     */
    var regionCode = ""
    var countryCode = ""
    var countryName = ""

    /**
     * With a SupervisorJob, a failing child does not cancel its siblings or the scope, and
     * cancelling it in onCleared stops all pending requests.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    var needMakeAnalyticRequest = true

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }



    /**
     * Returns true only for the six listed status strings; null or any other string gives false.
     */
    private fun checkResponseError(status: String?): Boolean {
        status?.let {
            return when (status) {
                "COUNTRY_DOES_NOT_EXIST",
                "USER_BLOCKED",
                "INTERNAL_ERROR",
                "TOKEN_VALIDATION_ERROR",
                "CUSTOMER_DOES_NOT_EXIST",
                "USER_CREATION_ERROR" -> {
                    true
                }
                else -> {
                    false
                }
            }
        }
        return false
    }

    /**
     * If the lookup returns null for this ISO code, setCountry leaves the current fields
     * unchanged.
     */
    fun createLocationData(regionCode: String?) {
        val country = CommonStorageServiceImpl.getCountryByISO(regionCode)
        setCountry(country)
    }

    /**
     * Switches to Main because both the dialog and the toast touch the UI, while callers run on IO
     * or Default.
     */
    suspend fun dismissCurrentDialogAndShowToast(
        listener: RegistrationScreenListener,
        res: Int
    ) {
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
            listener.showToast(res)
        }
    }

    suspend fun makeEmailValidate(email: String, listener: RegistrationScreenListener) {
        // This needs the country fields filled by createLocationData; if either is empty, nothing
        // is sent, the dialog is closed and a toast is shown.
        if (TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(countryCode)) {
            dismissCurrentDialogAndShowToast(listener, StringRes.not_connected_server_error)
            return
        }
        listener.setUserData(regionCode, countryCode, countryName, "", email)
        val response =
            ZangiHTTPServices.getInstance().requestValidateByEmail(email, regionCode, false)
        // The dialog is closed before the branches, so no outcome leaves it showing.
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
        }
        // These listener calls run on the caller's dispatcher and are not switched to Main.
        if (response != null && response.isOk) {
            val objact = RegistrationObjact(
                "",
                email,
                email,
                countryCode,
                regionCode,
                true,
                countryName,
                LoginActivity.ScreenEnum.REGISTER
            )
            listener.setLoginBy()
            listener.setRegisterObject(objact)
            listener.goToPinScreen()
        } else if (response != null && !response.isOk) {
            withContext(Dispatchers.Main) {
                listener.showAlertDialog(response.message, false)
            }
        } else {
            withContext(Dispatchers.Main) {
                listener.showToast(StringRes.not_connected_server_error)
            }
        }
    }

    /**
     * countryCode first receives the raw dialing code and is then replaced by its locale-formatted
     * form, so for code 374 it ends up as localeFormatNumber("374").
     */
    private fun setCountry(country: Country?) {
        country?.let {
            this.countryCode = it.code.toString()
            this.countryName = it.title
            this.regionCode = it.iso
            val number = ProjectUtils.localeFormatNumber(it.code.toString())
            this.countryCode = number
        }
    }

    suspend fun signInWithGoogle(
        listener: RegistrationScreenListener,
        account: GoogleSignInAccount
    ) {
        // regionCode comes from the earlier status check, and the device fields come from
        // loadModel.
        val result = ZangiHTTPServices.getInstance().requestSignInByGoogleAccount(
            account.idToken, regionCode, deviceData?.deviceToken,
            deviceData?.deviceName, deviceData?.platformVersion, deviceData?.appVersion,
            deviceData?.engineVersion, deviceData?.language, deviceData?.platform,
            deviceData?.pushToken
        )
        // A null result or one of the listed error statuses ends the flow before isOk is checked.
        if (result == null || checkResponseError(result.message)) {
            dismissCurrentDialogAndShowToast(listener, StringRes.not_connected_server_error)
            return
        } else if (result.isOk && result.body != null) {
            // On success, the access token is stored, the saved registration object and the timer
            // entry are cleared, and a missing number or email is passed on as an empty string.
            val dbPassword = result.body?.accessToken
            val profile = result.body?.profile
            val login = result.body?.number
            val email = result.body?.email

            ZangiConfigurationService.putString(
                "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
                dbPassword
            )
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

            listener.setUserDataWithGoogleSignIn(profile, login ?: "", email ?: "")

            // Only registerOk is switched to Main; the listener call before it runs on the current
            // dispatcher.
            withContext(Dispatchers.Main) {
                listener.registerOk()
            }
        } else {
            dismissCurrentDialogAndShowToast(
                listener, StringRes.not_connected_server_error
            )
        }
    }

    /**
     * When registerWithGoogle is null, the email flow runs; otherwise the callback is invoked once
     * the country fields are set, without looking at userExist.
     */
    fun checkUserRegistrationStatus(
        email: String, registrationScreenListener: RegistrationScreenListener,
        registerWithGoogle: (() -> Job)? = null
    ) {
        // The request runs on IO inside this scope, so onCleared cancels it.
        launch(Dispatchers.IO) {
            val params = hashMapOf("email" to email)
            val checkUserRegistrationStatusResponse: ServiceResult<UserRegistrationStatus>? =
                ZangiHTTPServices.getInstance().checkUserRegistrationStatus(params, false)

            // The three failure cases are a null response, a response that is not ok or has no
            // body, and an empty region code; all of them end with the same toast.
            if (checkUserRegistrationStatusResponse == null) {
                dismissCurrentDialogAndShowToast(
                    registrationScreenListener,
                    StringRes.not_connected_server_error
                )
                return@launch
            } else if (!checkUserRegistrationStatusResponse.isOk || checkUserRegistrationStatusResponse.body == null) {
                dismissCurrentDialogAndShowToast(
                    registrationScreenListener,
                    StringRes.not_connected_server_error
                )
                return@launch
            } else if (checkUserRegistrationStatusResponse?.body?.regionCode.isNullOrEmpty()) {
                dismissCurrentDialogAndShowToast(
                    registrationScreenListener, StringRes.not_connected_server_error
                )
                return@launch
            } else {
                // The country fields must be set here because both branches below read them.
                createLocationData(checkUserRegistrationStatusResponse.body?.regionCode)
                if (registerWithGoogle == null) {
                    // An existing user only gets an alert, and no validation request is sent.
                    if (checkUserRegistrationStatusResponse.body?.userExist == true) {
                        withContext(Dispatchers.Main) {
                            ProgressDialogUtils.dismissCurrentDialog()
                            registrationScreenListener.showUserExistAlertDialog()
                        }
                    } else {
                        makeEmailValidate(email, registrationScreenListener)
                    }
                } else {
                    registerWithGoogle.invoke()
                }
            }
        }
    }

    /**
     * find() succeeds if any part of emailStr matches, unless the pattern itself is anchored.
     */
    fun emailValidate(emailStr: String): Boolean {
        val matcher: Matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr)
        return matcher.find()
    }


    /**
     * Calling this again has no effect; only the first call builds DeviceData with the current
     * language.
     */
    fun loadModel(registrationScreenListener: RegistrationScreenListener) {
        if (deviceData == null) {
            deviceData = DeviceData()
            deviceData?.initData(registrationScreenListener.getCurrentLanguage())
        }
    }

    fun startRegistrationProcessWithGoogle(
        account: GoogleSignInAccount?,
        registrationScreenListener: RegistrationScreenListener
    ) {
        // Both values are required: the ID token is sent to the server, and the email is used for
        // the status lookup.
        if (account?.idToken == null || account.email == null) {
            registrationScreenListener.showToast(StringRes.not_connected_server_error)
            return
        } else {
            checkUserRegistrationStatus(
                account.email!!,
                registrationScreenListener
            ) {
                // The callback returns the Job of a new coroutine on Default; setUserData runs
                // first so the listener has the country fields before sign-in.
                launch {
                    registrationScreenListener.setUserData(
                        regionCode,
                        countryCode,
                        countryName,
                        "",
                        account.email ?: ""
                    )
                    signInWithGoogle(registrationScreenListener, account)
                }
            }
        }
    }
}
