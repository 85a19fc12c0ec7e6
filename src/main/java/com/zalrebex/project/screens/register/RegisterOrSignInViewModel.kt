package com.zalrebex.project.screens.register

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalrebex.project.core.data.registerData.RegistrationRepository
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.registerDomain.LocationInfo
import com.zalrebex.project.core.registerDomain.Register
import com.zalrebex.project.core.registerDomain.RegisterComplete
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.utils.ProgressDialogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.StringRes

/**
 * ViewModel for handling the registration logic including launching the registration process
 * and updating registration-related data for the UI.
 *
 * This ViewModel interacts with the [RegistrationRepository] to retrieve registration information
 * and manages the state of the registration process, including success or error messages.
 *
 */
class RegisterOrSignInViewModel : ViewModel() {

    private val job = Job()

    /**
     * Coroutines here run on the main thread, so LiveData can be set directly with value; every
     * one is cancelled through job in onCleared.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + job)
    private var registrationRepository: RegistrationRepository? = null
    var infoToastMessageId = MutableLiveData<Int>()
    var infoDialogMessageId = MutableLiveData<Int>()
    var infoDialogMessageText = MutableLiveData<String>()
    var infoHtmlDialogMessageText = MutableLiveData<Int>()
    var completeRegister = MutableLiveData<RegisterComplete>()
    var accessPrivacyPolicy = false

    /**
     * Handles the registration data returned by the repository.
     *
     * If registration is successful, the access token is stored in configuration storage and
     * the progress dialog is dismissed and the `completeRegister` live data is updated. If registration fails,
     * the appropriate error message is shown.
     *
     * @param result The result obtained from the registration process.
     */
    private suspend fun handleRegisterData(result: ServiceResult<Register>) {
        // A failed result and an OK result without a body are both treated as failure. The blocked
        // check applies only when a body is present.
        if (!result.isOk() || result.body == null) {
            //check if is blocked user
            if (result?.body != null && result?.body?.type?.lowercase() == "blocked") {
                ProgressDialogUtils.dismissCurrentDialog()
                infoHtmlDialogMessageText.value = StringRes.user_ban_message
            } else {
                ProgressDialogUtils.dismissCurrentDialog()
                infoDialogMessageId.value = StringRes.not_connected_server_error
            }
        } else {
            val accessToken = result.body?.accessToken
            val profile = result.body?.profile
            val number = result.body?.number
            val networkList = result.body?.networkList

            // The token is stored before completeRegister is set, so anything reacting to
            // completion can already read it from configuration.
            ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", accessToken)
            // After success, the saved registration and kill-timer entries are cleared by writing
            // null.
            ZangiConfigurationService.putString("REGISTRATION_OBJACT", null, true)
            ZangiConfigurationService.putString("KILL_TIMER_TIME", null, true)
            ProgressDialogUtils.dismissCurrentDialog()
            completeRegister.value = RegisterComplete(registrationRepository?.getLocationInfo(), profile, number, networkList)
        }
    }

    private suspend fun tryToRegister(time: String?): ServiceResult<Register>? {
        return withContext(Dispatchers.IO) {
            // This yields null when no repository is loaded; the caller reports null as a server
            // error.
            registrationRepository?.getDevice()?.let { device ->
                registrationRepository?.getRegistrationResult(device, time)
            }
        }
    }

    /**
     * Executes the registration action.
     *
     * This method performs the following actions:
     * - Checks if the network is connected.
     * - If connected, retrieves the user's location information and sends it to the repository.
     * - Calls the registration API and handles the registration result.
     * - Displays a progress dialog while processing the registration request.
     *
     * @param activity The activity context for displaying the dialog.
     */
    fun executeRegisterAction(activity: Activity?) {
        mainScope.launch {
            // The network check comes before the progress dialog, so an early return never leaves
            // a dialog open.
            if (!SystemServiceManager.isNetworkConnected()) {
                infoToastMessageId.value = StringRes.not_connected_system_error
                return@launch
            }
            // loadModel also resets the message ids to 0.
            if (registrationRepository == null) {
                loadModel()
            }
            ProgressDialogUtils.showDialog(activity, "", activity?.getString(StringRes.progress_text_check_number), true)
            // The non-null assertion relies on loadModel above having created the repository.
            val countryInfo = registrationRepository!!.getCountry()
            val country = countryInfo.country
            registrationRepository?.addLocationInfo(LocationInfo(country.code.toString(), country.title, country.iso))
            // The time from the location response is passed on to the registration request; it may
            // be null.
            val registrationResult = tryToRegister(countryInfo.time)
            if (registrationResult == null) {
                ProgressDialogUtils.dismissCurrentDialog()
                infoDialogMessageId.value = StringRes.not_connected_server_error
            } else {
                handleRegisterData(registrationResult)
            }
        }
    }

    /**
     * Loads the model and initializes the registration repository if it has not been initialized.
     */
    fun loadModel() {
        // Any earlier message id is overwritten with 0, because LiveData redelivers its latest
        // value to each new observer.
        infoToastMessageId.value = 0
        infoDialogMessageId.value = 0
        if (registrationRepository == null) {
            registrationRepository = RegistrationRepository(RegistrationData())
        }
    }

    override fun onCleared() {
        super.onCleared()
        // This cancels every coroutine started in mainScope, so none of them updates LiveData
        // after the ViewModel is cleared.
        job.cancel()
    }
}
