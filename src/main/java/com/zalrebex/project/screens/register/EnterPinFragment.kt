/*
 * Runs the PIN entry step of registration. It asks the server to send a verification code to a
 * phone number or email, shows a countdown with explanatory text, and sends any 4-character code
 * typed into the field to the server. Identity and device data come from the host
 * RegistrationActivity (screenManager). After the screen was stopped, they come instead from a
 * RegistrationObjact saved as JSON under REGISTRATION_OBJACT, with the remaining seconds under
 * KILL_TIMER_TIME; onStop writes both and deleteKillAppData clears them. When
 * Constants.IS_AUTO_CALL_VERIFICATION_ENABLED is set, two broadcast receivers and a call-log
 * poller feed candidate codes into checkPin alongside manual entry; checkPin stops them while its
 * request runs and restarts them when the server rejects the code or gives no result while online.
 * initPinFragmentUI must run in onCreateView before any timer or info-state call, because it finds
 * every view those calls use.
 */
package com.zalrebex.project.screens.register

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.CallLog
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.dp
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.http.EmailRegistrationResponse
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.EnterPinUI
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

import retrofit2.Call
import retrofit2.Response

import com.google.gson.Gson

/**
 * Keeps the state of one registration attempt across requests: identity fields (userId, email,
 * country), device metadata built in initPinFragmentUI, the last typed code, the verify countdown,
 * and the auto-verification receivers and poller, which are created lazily and torn down by
 * stopAutoVerifySystem.
 */
class EnterPinFragment : BaseScreen() {
    /**
     * Phone identity sent with every check; set from screenManager and overridden by a restored
     * attempt.
     */
    private var userId: String? = null
    private var countryIso: String? = null
    private var countryCode: String? = null
    /**
     * Last 4-character code from the field; the INTERNET_CONECTED observer resends it once when
     * sendAgainPinCode is set, then clears it.
     */
    private var validationCode : String? = null
    private var email : String? = null
    /**
     * UUID stored under the PHONE_UDID config key the first time and reused afterwards; deviceId
     * holds the same value.
     */
    private var deviceToken: String? = null
    private var deviceName: String? = null
    private var platformVersion: String? = null
    private var appVersion: String? = null
    private var platform: String? = null
    private var language: String? = null
    private var osVersion: String? = null
    private var pushToken: String? = null
    private var infoTextSMS: String? = null
    private var infoTextCheckPhoneNumber: String? = null
    private var infoTextAUDIO: String? = null
    /**
     * Cached in onCreate; dialogs and navigation use it, whereas screenManager calls getActivity()
     * on each access.
     */
    @JvmField
    var activity: RegistrationActivity? = null
    private var infoTextTitle: TextView? = null
    /**
     * Set when a check finds the device offline or the network observer reports a failure; only
     * onDestroy sets it back to false.
     */
    private var sendAgainPinCode = false
    private var mScreenManager: RegistrationManager? = null
    private var mView: EnterPinUI? = null
    private var timerText: TextView? = null
    private var sendAudioPinButton: TextView? = null
    private var changeNumberText: TextView? = null
    /**
     * Nullable because it comes from screenManager or from the restored RegistrationObjact.
     */
    private var isNewUser: Boolean? = false
    private var sendEmailButton: TextView? = null
    @JvmField
    var registrationObj: RegistrationObjact? = null
    /**
     * Holds onStop's JSON before it is written to config.
     */
    private var registrationObjJson: String? = null
    private var resendOtpCode: TextView? = null
    private var infoTextSubTitle: TextView? = null
    private val TAG = EnterPinFragment::class.java.canonicalName
    /**
     * Remaining milliseconds restored from KILL_TIMER_TIME; startTimer uses it once for PIN_SMS in
     * place of the 90 s default and then clears it.
     */
    private var killDestroyTime: Long? = null
    /**
     * Call-log poller; it is non-null while running, which makes startCallLogReader a no-op.
     */
    private var callLogReaderTimer: CountDownTimer? = null
    /**
     * The visible verify countdown; startTimer cancels the previous one before replacing it.
     */
    private var verifyCountDownTimer: CountDownTimer? = null
    private var deviceId: String? = null
    private var engineVersion: String? = null
    /**
     * Both receivers are non-null exactly while registered through this fragment; the register and
     * unregister methods use that as their guard.
     */
    private var audioCallPinReceiver: BroadcastReceiver? = null
    private var incomingSmsListener: BroadcastReceiver? = null
    private var enterPinCode: EditText? = null
    private var tooManyAttempsTextView: TextView? = null
    private var brilliantInfoText: TextView? = null
    private var brilliantBlockedUserInfoText: TextView? = null

    /**
     * Verifies a code in the email flow with requestSignInByEmail. Country ISO and email come from
     * screenManager and the device fields from initPinFragmentUI; if any is null, a server-error
     * alert shows and no request is made. When the response has an ok status, the returned device
     * token is stored under the identity config key, screenManager.userNumber is set to the
     * returned username, the saved attempt is cleared and HTTP_REGISTRATION_OK opens. A null body
     * or a rejected response shows an alert and restarts auto verification.
     */
    private fun checkPinFromEmail(pinCode: String) {
        val countryIso = screenManager?.countryIso
        val email = screenManager?.userEmail
        val dId = deviceName
        val pVersion = platformVersion
        val aVersion = appVersion
        val plForm = platform
        val dToken = deviceToken
        val eVersion = engineVersion
        val lng = language
        if (countryIso == null|| pVersion == null || aVersion == null || plForm == null || dToken == null || email == null || eVersion == null || lng == null || dId == null) {
            activity?.let {
                AlertDialogUtils.showAlertWithMessage(it, R.string.not_connected_server_error, true)
            }
            return
        }
        HttpRegistrationServiceImpl.getInstance().requestSignInByEmail(countryIso, dId, pVersion, aVersion, plForm, dToken, pinCode, email, eVersion, lng, object : IRegistrationRequestsCallBack{
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                // Re-enabled on every outcome, since onPreExecute disabled it before the request.
                enterPinCode!!.isEnabled = true
                ProgressDialogUtils.dismissCurrentDialog()
                if (result?.body as EmailRegistrationResponse? != null) {
                    if (result.isOk()) {
                        val username = (result.body as EmailRegistrationResponse?)?.username
                        val access_token = (result.body as EmailRegistrationResponse?)?.deviceToken
                        Log.i(TAG, "x_access_token received")
                        ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", access_token)
                        screenManager!!.userNumber = username
                        deleteKillAppData()
                        if (activity != null && !activity!!.isFinishing) {
                            activity?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                        }
                    } else {
                        activity?.let {
                            AlertDialogUtils.showAlertWithMessage(it, R.string.verification_failed_title,
                                    R.string.verification_failed_message, R.string.button_try_again, null, true)
                        }
                    }
                } else {
                    showAlertWithMessage(R.string.not_connected_server_error)
                }
                // These are the same two cases that showed an alert above: no body, or a body with
                // a rejected status.
                if (result?.body as EmailRegistrationResponse? == null || (result.body != null && !result.isOk())) {
                    startAutoVerifySystem()
                }
                return null
            }

            override fun onPreExecute(): Any? {
                enterPinCode!!.isEnabled = false
                // An IllegalStateException here covers the fragment having no attached context.
                // Either failure leaves an empty progress message instead of aborting the request.
                val message = try {
                    resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Log.e(TAG, e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Log.e(TAG, e.message)
                    ""
                }
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogUtils.showDialog(activity, "", message, true)
                }
                return null
            }
        })
    }

    /**
     * Removes the saved registration and countdown and forgets the attempt, so onStop does not save
     * it again. Called on success and when leaving this screen, so the next visit does not resume
     * an old attempt.
     */
    fun deleteKillAppData() {
        registrationObj = null
        ZangiConfigurationService.putString("REGISTRATION_OBJACT",null,true)
        ZangiConfigurationService.putString("KILL_TIMER_TIME",null,true)
    }

    /**
     * Second verification step, used when Constants.IS_NEW_SERVER_ENABLED is false: checkPin calls
     * it after checkPinCode accepts the code, and setVerify completes registration with the
     * password from screenManager. Unlike checkPin, it also requires deviceId. An ok result whose
     * message is not the invalid-code text counts as success. A rejected result shows a dialog
     * only when its message is exactly "Pin code is not valid", and no branch here restarts auto
     * verification.
     */
    private fun applyPin(code : String?, isAutoPin: Boolean, isAutoCall: Boolean) {

        // Fills the country values from screenManager only when neither onCreateView nor a
        // restored attempt set them; values that are already set are kept.
        if (countryCode == null) {
            countryCode = screenManager?.countryCode
        }
        if (countryIso == null) {
            countryIso = screenManager?.countryIso
        }

        // A null pin or any missing device value stops here with an info message, and no request
        // is made.
        if (userId == null ||
                code == null ||
                deviceToken == null ||
                deviceName == null ||
                platformVersion == null ||
                appVersion == null ||
                engineVersion == null ||
                language == null ||
                platform == null ||
                osVersion == null ||
                pushToken == null ||
                deviceId == null ||
                countryCode == null ||
                countryIso == null) {
            showInfoMessage(R.string.not_connected_server_error)
            return
        }

        HttpRegistrationServiceImpl.getInstance().setVerify(userId, screenManager?.password, code, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, osVersion, pushToken, isAutoCall, deviceId, countryCode, countryIso, Log.isDebugMode(), object : IRegistrationRequestsCallBack{
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                ProgressDialogUtils.dismissCurrentDialog()
                if (result != null) {
                    if (result.isOk()) {
                        // The server can report a wrong code inside an ok response; the message
                        // must match this text exactly, including its spelling.
                        if (result.message != null && result.message == "ERROR: invalide verifycode") {
                            if(activity != null)
                                AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title,
                                        R.string.verification_failed_message, R.string.button_try_again, null, true)
                        } else {
                            // Records whether the accepted code arrived through the receivers or
                            // the call log rather than by typing.
                            activity?.setIsAutoPinSuccessful(isAutoPin)
                            deleteKillAppData()
                            // The automatic-success screen shows only when the code came from auto
                            // verification and manual password mode is off; every other success
                            // goes to HTTP_REGISTRATION_OK.
                            if (isAutoPin && !screenManager!!.isPasswordManuallyMode) {
                                activity?.show(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                            } else {
                                activity?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                            }
                        }
                    } else {
                        if (result.message != null && result.message == "Pin code is not valid") {
                            if(activity != null)
                                AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title,
                                        R.string.verification_failed_message, R.string.button_try_again, null, true)
                        }
                    }
                } else {
                    showAlertWithMessage(R.string.not_connected_server_error)
                }
                result?.isOk()
                return null
            }

            override fun onPreExecute(): Any? {
                val message = try {
                    resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Log.e(TAG, e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Log.e(TAG, e.message)
                    ""
                }
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogUtils.showDialog(activity, "", message, true)
                }
                return null
            }
        })
    }

    /**
     * Picks where to go back by the label's current text. setPinInfoState sets it to change_email
     * in the email flow, so any other text means the phone flow, which also sets the forgot-back
     * flag first. The saved attempt is cleared before either branch so the next visit does not
     * restore it.
     */
    private val changeNumberClickListener = View.OnClickListener {
        deleteKillAppData()
        if (changeNumberText!!.text == getString(R.string.change_email)) {
            activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
        } else {
            screenManager?.forgotBtnClickToBack(true)
            activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_PHONE)
        }
    }
    
    /**
     * The button's label selects the action, so these comparisons depend on setPinInfoState
     * setting the same string resources; PIN_AUDIO_INFO sets resend_code in the email flow. A
     * label matching none of the three does nothing beyond clearing the saved attempt, which
     * happens on every click.
     */
    private val sendAutoEmailBtnListener = View.OnClickListener {
        deleteKillAppData()
        if (sendEmailButton?.text == getString(R.string.resend_code)) {
            resendEmail(screenManager?.userEmail, screenManager?.countryIso)
        } else if (sendEmailButton?.text == getString(R.string.email_sign_in)) {
            activity?.onEmailSignIn(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
        } else if (sendEmailButton?.text ?: null == getString(R.string.send_email)) {
            sendAutomaticEmail()
        }
    }

    /**
     * Opens a mail composer addressed to the support email from ProjectWrapperHolder, with the
     * user id (formatted through user_id_with_plus) in the body. Subject and body are joined into
     * the mailto URI as query parameters. Nothing happens without an activity. When no app
     * resolves the intent, a dialog says that no email account was found.
     */
    private fun sendAutomaticEmail() {
        if (activity != null) {
            val packageManager: PackageManager? = activity?.packageManager
            val userIdText = String.format(resources.getString(R.string.user_id_with_plus), userId)
            val body = String.format(resources.getString(R.string.zangi_draft_email_text), userIdText)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("mailto:" + ProjectWrapperHolder.getUrlByType(UrlConfigType.SUPPORT_EMAIL.ordinal) + "?subject=" + resources.getString(R.string.zangi_draft_email_subject) + "&body=" + body)
            if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Log.i(TAG, "No Intent available to handle action")
                openNoEmailAppFoundDialog(R.string.no_email_account_title, R.string.no_email_account_text)
            }
        }
    }

    /**
     * Shows a cancelable dialog whose OK button only dismisses it; it is skipped when the activity
     * is null.
     */
    private fun openNoEmailAppFoundDialog(title : Int, message: Int) {
        val listener = DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }
        activity?.let {
            AlertDialogUtils.showAlertWithMessage(it, title, message, R.string.ok, listener, true)
        }
    }

    /**
     * Sends a code to checkPinCode. Typed codes arrive with showErrorMessage true, while
     * auto-verification sources pass false so that a wrong guess shows no dialog. Auto
     * verification is stopped first so the receivers and poller stay off while this request runs.
     * When the device is offline as the answer arrives, a toast shows and sendAgainPinCode is set
     * so the network observer can retry the typed code later. With IS_NEW_SERVER_ENABLED false, an
     * accepted code continues in applyPin.
     */
    private fun checkPin(pinCode : String? , showErrorMessage : Boolean, isAutoPin: Boolean, isAutoCall: Boolean) {
        stopAutoVerifySystem()
        Log.i(TAG, "Checking pin isAutoPin $isAutoPin isAutoAudio $isAutoCall")

        if (countryCode == null) {
            countryCode = screenManager?.countryCode
        }
        if (countryIso == null) {
            countryIso = screenManager?.countryIso
        }

        if (userId == null ||
                pinCode == null ||
                deviceToken == null ||
                deviceName == null ||
                platformVersion == null ||
                appVersion == null ||
                engineVersion == null ||
                language == null ||
                platform == null ||
                osVersion == null ||
                pushToken == null ||
                countryCode == null ||
                countryIso == null) {
            showInfoMessage(R.string.not_connected_server_error)
            return
        }

        HttpRegistrationServiceImpl.getInstance().checkPinCode(userId, pinCode, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, osVersion, pushToken, isAutoCall, deviceId, countryCode, countryIso, Log.isDebugMode(), object : IRegistrationRequestsCallBack{
            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                enterPinCode!!.isEnabled = true
                ProgressDialogUtils.dismissCurrentDialog()
                // Connectivity is checked when the answer arrives, not before sending; when
                // offline, every result branch below is skipped.
                if (ZangiNetworkService.isOnline()) {
                    if (result != null) {
                        if (result.isOk()) {
                            // With an ok status, the invalid-code message means rejection and any
                            // other message means success. An ok result without a message
                            // continues to applyPin only when the new server is disabled.
                            if (result.message != null) {
                                if (result.message == "ERROR: invalide verifycode") {
                                    if (showErrorMessage && activity != null) {
                                        AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                    }
                                } else {
                                    // New server: the body is a SignInResponse. Its access token
                                    // is stored under the identity config key and a non-empty
                                    // virtual network list is passed to screenManager. Then, only
                                    // while the activity is alive, the saved attempt is cleared
                                    // and the next screen is shown.
                                    if (Constants.IS_NEW_SERVER_ENABLED) {
                                        val myBody: SignInResponse = result.body as SignInResponse
                                        val accessToken : String? = myBody.accessToken
                                        Log.i(TAG, "x_access_token received")
                                        ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", accessToken)
                                        if (myBody.getVirtualNetworkList() != null && !myBody.getVirtualNetworkList()!!.isEmpty()) {
                                            screenManager?.setVirtualNetworkList(myBody.getVirtualNetworkList())
                                        }
                                        if (activity != null && !activity!!.isFinishing) {
                                            screenManager?.setIsAutoPinSuccessful(isAutoPin)
                                            deleteKillAppData()
                                            if (isAutoPin && screenManager != null && !screenManager!!.isPasswordManuallyMode) {
                                                screenManager?.show(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                                            } else {
                                                screenManager?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                                            }
                                        }
                                    } else {
                                        // Old server: the code is confirmed a second time through
                                        // setVerify.
                                        applyPin(pinCode, isAutoPin, isAutoCall)
                                    }
                                }
                            } else {
                                if (!Constants.IS_NEW_SERVER_ENABLED) {
                                    applyPin(pinCode, isAutoPin, isAutoCall)
                                }
                            }
                        } else {
                            when {
                                result.message == "Pin code is not valid" -> {
                                    if (showErrorMessage && activity != null) {
                                        AlertDialogUtils.showAlertWithMessage(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                    }
                                }
                                // The body carries an integer code, and its hundreds digit picks
                                // the message. For example, 503 / 100 = 5 selects
                                // sign_in_error_5xx, while 403 / 100 = 4 selects sign_in_error. A
                                // null body falls back to the server-error info message.
                                result.message == "CUSTOMER_NOT_ALLOW" -> {
                                    val code : Int? = result.body as Int?
                                    if (code == null) {
                                        showInfoMessage(R.string.not_connected_server_error)
                                    } else {
                                        val mess = if (code / 100 == 5) R.string.sign_in_error_5xx else R.string.sign_in_error
                                        if (activity != null && !activity!!.isFinishing && this@EnterPinFragment.isAdded) {
                                            AlertDialogUtils.showAlertWithMessage(activity, R.string.app_name, mess, R.string.ok, null, true)
                                        }
                                    }
                                }
                                else -> {
                                    showInfoMessage(R.string.not_connected_server_error)
                                }
                            }
                        }
                    } else {
                        showInfoMessage(R.string.not_connected_server_error)
                    }
                    // Only codes the server actually answered are added to checkedNumbers, so the
                    // call-log poller skips them; a null result leaves the number eligible for
                    // another try. Auto verification restarts in both cases.
                    if (result == null || !result.isOk()) {
                        if (result != null && pinCode != null) {
                            checkedNumbers.add(pinCode)
                        }
                        startAutoVerifySystem()
                    }
                } else {
                    // Only this offline branch sets sendAgainPinCode here; the code stays in
                    // validationCode when it came from typing.
                    showCustomToast(activity, R.string.not_connected)
                    sendAgainPinCode = true
                }


                return null
            }

            override fun onPreExecute(): Any? {
                // Disabled while the request runs so that edits cannot start a second check;
                // onPostExecute re-enables it.
                enterPinCode!!.isEnabled = false
                val message = try {
                    resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Log.e(TAG, e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Log.e(TAG, e.message)
                    ""
                }
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogUtils.showDialog(activity, "", message, true)
                }
                return null
            }
        })
    }

    /**
     * Reads the newest call-log entry and returns its number only if the call was not outgoing and
     * happened at most timerCur milliseconds ago. For example, with timerCur 25000, an incoming
     * call 10000 ms old gives delta 10000 ≤ 25000 and returns its number, while one 40000 ms old
     * returns null. An empty log, an outgoing newest call, a missing permission
     * (SecurityException) or any other exception all return null.
     */
    private fun getLastCallDetails(context: Context?, timerCur: Long): String? {
        try {
            val projection = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NORMALIZED_NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE)
            // The LIMIT 1 is appended to the sort-order argument, so at most one row, the latest
            // by date, is read.
            val managedCursor = context!!.contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE + " DESC LIMIT 1")
            val number = managedCursor!!.getColumnIndex(CallLog.Calls.NUMBER)
            val type = managedCursor.getColumnIndex(CallLog.Calls.TYPE)
            val date = managedCursor.getColumnIndex(CallLog.Calls.DATE)


            var res: String? = null
            if (managedCursor.moveToNext()) {
                val phNumber = managedCursor.getString(number)
                val callType = managedCursor.getString(type)
                val callDate = managedCursor.getString(date)
                // The type column is read as text and parsed; a non-numeric value lands in the
                // generic catch and yields null.
                val callType2 = Integer.parseInt(callType)
                // Only the latest non-outgoing call counts
                if (callType2 != CallLog.Calls.OUTGOING_TYPE) {
                    val callDayTime = System.currentTimeMillis()
                    val cahnged = callDate.toLong()

                    val delta = callDayTime - cahnged
                    Log.i(TAG, "Read phone number last number delta $delta timerDue $timerCur")
                    res = if (delta > timerCur) {
                        null
                    } else {
                        phNumber
                    }
                }
            }
            managedCursor.close()
            return res
        } catch (ex: SecurityException) {
            Log.e(TAG, ex.message)
        } catch (ex: Exception) {
            Log.e(TAG, ex.message)
        }
        return null
    }

    /**
     * Total call-log polling window: 90 s.
     */
    private val callLogReaderTimerDurF = 1000L * 90
    /**
     * Remaining polling time. Each tick stores millisUntilFinished here, so a reader that is
     * stopped and started again resumes with the time left rather than a fresh 90 s.
     */
    private var callLogReaderTimerDur = callLogReaderTimerDurF
    /**
     * Poll interval: 5 s between call-log reads.
     */
    private val callLogReaderTimerDeltMils = 1000 * 5
    
    /**
     * Each change passes the whole field text on; seadVerificationCode acts only at exactly 4
     * characters, so a fifth character triggers no check.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            seadVerificationCode(s.toString())
        }
    }

    /**
     * Any status other than PIN_SMS makes getPin request an audio code; PIN_AUDIO_TIME also gives
     * a 20 s countdown on success.
     */
    private val sendAudioPinBtnListener = View.OnClickListener {
        getPin(Waiting.PIN_AUDIO_TIME, true)
    }
    /**
     * Requests a new SMS code with a progress dialog; on success the PIN_SMS countdown restarts.
     */
    private val reSendPinBtnListener = View.OnClickListener {
        getPin(Waiting.PIN_SMS, true)
    }

    /**
     * Click handler that returns to the ENTER_USER_ID step; updateDrawState draws the link text
     * without an underline.
     */
    internal var spanCallback: ClickableSpan = object : ClickableSpan() {
        override fun onClick(view: View) {
            Log.i(TAG, "REGISTRATION spanCallback onClick()")
            screenManager?.goBackTo(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    /**
     * Highlights the range [start, end) at 1.1 times the size, in the main color. For example,
     * with userId "123" in "Sent to +123", start is 8 (the '+') and end is 8 + 3 + 1 = 12, so
     * "+123" is highlighted. If either bound is null or end is past the text length, the text is
     * returned unstyled.
     */
    private fun getSpannableString(string: String?, start: Int?, end: Int?): SpannableString {
        val spannableText = SpannableString(string)
        if (start != null && end != null && end <= spannableText.length) {
            spannableText.setSpan(RelativeSizeSpan(1.1f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableText.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.mainContext, R.color.wl_main_color)), start, end, 0)
        }

        return spannableText
    }

    /**
     * Codes the server has answered with a failure; the call-log poller does not send these again.
     */
    private val checkedNumbers = ArrayList<String?>()

    /**
     * Countdown and info-text states. startTimer gives PIN_SMS 90 s (or the restored time) and
     * every other state 20 s; setPinInfoState picks the visibility and text for each.
     */
    enum class Waiting {
        PIN_SMS, PIN_AUDIO_INFO, PIN_LIMIT_REACHED, PIN_AUDIO_TIME, PIN_AUDIO_CALL
    }

    /**
     * Builds a new fragment that carries email in its arguments. onCreate reads it, but
     * onCreateView then replaces email with screenManager's value.
     */
    fun instance(email: String): EnterPinFragment {
        val instance = EnterPinFragment()
        val args = Bundle()
        args.putString("email", email)
        instance.arguments = args
        return instance
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
    /**
     * Caches the host activity, which this screen requires to be a RegistrationActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as RegistrationActivity?
        if (arguments != null) {
            email = arguments!!.getString("email")
        }
    }

    /**
     * Builds the view and decides how the attempt starts. Identity comes from screenManager first,
     * and initPinFragmentUI then finds the views every later step uses. A saved attempt (JSON
     * other than empty or the literal "null") overrides that identity, is copied back into
     * screenManager, and resumes the PIN_SMS countdown with the saved seconds without requesting a
     * new code. Without one, a returning user in the phone flow gets a new SMS code through
     * getPin. The email flow and new users only start the countdown, and a set forgot-back flag
     * also resends the email. The network observers are registered last.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = EnterPinUI(context ?: MainApplication.mainContext)
        userId = if (screenManager != null) screenManager!!.userID else null
        email = screenManager?.getUserEmail()
        countryCode = screenManager?.getCountryCode()
        countryIso = screenManager?.getCountryIso()
        initPinFragmentUI()
        isNewUser = screenManager?.isNewUser()
        var registrationJson = ZangiConfigurationService.getString("REGISTRATION_OBJACT",null)
        // onStop writes Gson's output for a null object, the text "null", so that value means
        // nothing was saved.
        if (!TextUtils.isEmpty(registrationJson) && !registrationJson.equals("null")) {
            val registrationObj: RegistrationObjact = Gson().fromJson(registrationJson, RegistrationObjact::class.java)
            userId = registrationObj.getUserID()
            email = registrationObj.getUserEmail()
            countryCode = registrationObj.getCountryCode()
            countryIso = registrationObj.getCountryIso()
            isNewUser = registrationObj.isNewUser()
            val userNumber = registrationObj.getUserNumber()
            val countryName = registrationObj.getCountryName()
            screenManager?.setUserNumber(userNumber)
            screenManager?.setUserEmail(email)
            screenManager?.setCountryCode(countryCode)
            screenManager?.setCountryIso(countryIso)
            screenManager?.setIsNewUser(isNewUser)
            screenManager?.setCountryName(countryName)
            if (!TextUtils.isEmpty(email)) {
                // A non-empty saved email marks the email flow, which seadVerificationCode and
                // setPinInfoState both branch on.
                activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
            } else {
                activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_PHONE)
            }
            val timerTimeSaved = ZangiConfigurationService.getString("KILL_TIMER_TIME",null)
            if (!TextUtils.isEmpty(timerTimeSaved)) {
                // The saved value is the timer label's text in seconds; for example, "42" becomes
                // 42000 ms. An empty label leaves this null, and startTimer then uses the default
                // 90 s.
                killDestroyTime = timerTimeSaved!!.toLong() * 1000
            } else {
                killDestroyTime = null
            }
            startTimer(Waiting.PIN_SMS)
        } else {
            if (activity?.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity?.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL && !isNewUser!!) {
                getPin(Waiting.PIN_SMS, false)
            } else {
                val isForgotBtnClickToBack: Boolean? = if (screenManager != null) screenManager!!.getForgotBtnClickToBack() else null
                if (isForgotBtnClickToBack!!) {
                    startTimer(Waiting.PIN_SMS)
                    // In the forgot-back case, a new email code is requested as well as starting
                    // the countdown.
                    resendEmail(screenManager?.getUserEmail()!!, screenManager?.getCountryIso()!!)
                } else {
                    startTimer(Waiting.PIN_SMS)
                }
            }
        }
        registrNotivicationCenter()
        return mView
    }

    /**
     * Cancels any running countdown, picks the new length, shows the matching info state, and
     * starts a new EnterPinTimer that receives the status, the duration, this fragment and
     * timerText. For PIN_SMS, a restored killDestroyTime takes precedence over 90000 ms; it is
     * cleared right after, so only the first countdown after a restore uses it. The keypad for the
     * PIN field is shown each time.
     */
    fun startTimer(timerStatus: Waiting) {
        stopVerifyTimer()
        val countDownMils = when (timerStatus) {
            Waiting.PIN_AUDIO_TIME -> {
                20 * 1000
            }
            Waiting.PIN_SMS -> killDestroyTime ?: (90 * 1000)
            else -> 20 * 1000
        }.toLong()
        killDestroyTime = null
        setPinInfoState(timerStatus, countDownMils)
        verifyCountDownTimer = EnterPinTimer(timerStatus, countDownMils, "", this, timerText)
        verifyCountDownTimer?.start()
        showKeyPad(enterPinCode)
    }

    /**
     * Sets the title, subtitle, timer label and button visibility for one state, but only while
     * the activity is alive. The email flow is a regCurrentScreenEnum of ENTER_PIN_FOR_EMAIL or
     * BACK_TO_EMAIL; otherwise the texts are built around '+' and userId. seconds is timeMils /
     * 1000, so 90000 gives 90.
     */
    fun setPinInfoState(waiting: Waiting?, timeMils: Long) {
        val seconds = timeMils / 1000
        if (activity != null && !activity!!.isFinishing) {
            when (waiting) {
                Waiting.PIN_SMS -> {
                    // The title and subtitle set here are both overwritten by the flow-specific
                    // texts below.
                    infoTextSMS = String.format(MainApplication.mainContext?.getString(R.string.send_pin_code_reg_call_title) ?: "", userId)
                    val index = infoTextSMS!!.indexOf('+')
                    infoTextTitle?.text = getSpannableString(infoTextSMS, index, index + (userId?.length ?: 0) + 1)
                    infoTextSubTitle?.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_call_subtitle) ?: ""
                    val start: Int
                    if (activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                        infoTextSMS = String.format(MainApplication.mainContext?.getString(R.string.send_pin_code_reg_title) ?: "", userId)
                        infoTextSubTitle!!.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_sub_title)
                        start = infoTextSMS!!.indexOf('+')
                    } else {
                        infoTextSMS = String.format(MainApplication.mainContext?.getString(R.string.send_pin_code_reg_when_email_true_title) ?: "", email)
                        infoTextSubTitle!!.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_when_email_true_sub_title)
                        changeNumberText!!.setText(R.string.change_email)
                        start = infoTextSMS!!.indexOf('+')
                        infoTextSMS = infoTextSMS!!.replace("+", "")
                    }
                    val length = if (activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                        (userId?.length ?: 0) + 1
                    } else {
                        email?.length ?: 0
                    }
                    infoTextTitle!!.text = getSpannableString(infoTextSMS, start, start + length)
                    // onStop saves this label as KILL_TIMER_TIME, so it must hold a plain number
                    // of seconds for a restore to parse it.
                    timerText!!.text = seconds.toString()
                    infoTextTitle!!.visibility = View.VISIBLE
                    infoTextSubTitle!!.visibility = View.VISIBLE
                    timerText!!.visibility = View.VISIBLE
                    sendEmailButton!!.visibility = View.GONE
                    sendAudioPinButton!!.visibility = View.GONE
                    resendOtpCode!!.visibility = View.GONE
                    brilliantInfoText!!.visibility = View.GONE
                }
                // Hides the countdown and offers a resend. In the phone flow, the resend-OTP link
                // is shown; in the email flow, the email button shows resend_code instead, which
                // its click listener maps to resendEmail.
                Waiting.PIN_AUDIO_INFO -> {
                    timerText!!.text = ""
                    infoTextTitle!!.visibility = View.VISIBLE
                    timerText!!.visibility = View.GONE
                    sendAudioPinButton!!.visibility = View.GONE
                    brilliantInfoText!!.visibility = View.VISIBLE
                    sendEmailButton!!.visibility = View.GONE
                    infoTextCheckPhoneNumber = String.format(resources.getString(R.string.check_phone_number_auto_call_title), userId)
                    val index = infoTextCheckPhoneNumber!!.indexOf('+')
                    // The highlight uses userId when it is set and does not contain "null",
                    // otherwise email; the title is replaced again at the end of this branch.
                    if (userId != null && !userId!!.contains("null")) {
                        infoTextTitle?.text = getSpannableString(infoTextCheckPhoneNumber, index, index + (userId?.length ?: 0) + 1)
                    } else if (email != null && !email!!.contains("null")) {
                        infoTextTitle?.text = getSpannableString(infoTextCheckPhoneNumber, index, index + (email?.length ?: 0))
                    }
                    infoTextSubTitle?.visibility = View.GONE
                    resendOtpCode?.visibility = View.VISIBLE
                    val start: Int
                    if (activity?.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                        start = infoTextCheckPhoneNumber!!.indexOf('+')
                    } else {
                        sendAudioPinButton!!.visibility = View.GONE
                        resendOtpCode?.visibility = View.GONE
                        sendEmailButton!!.visibility = View.VISIBLE
                        sendEmailButton!!.setText(R.string.resend_code)
                        infoTextCheckPhoneNumber = String.format(resources.getString(R.string.resend_code_text_title), email)
                        infoTextSubTitle?.visibility = View.VISIBLE
                        infoTextSubTitle?.text = resources.getString(R.string.resend_code_text_sub_title)
                        changeNumberText!!.setText(R.string.change_email)
                        start = infoTextCheckPhoneNumber!!.indexOf('+')
                        infoTextCheckPhoneNumber = infoTextCheckPhoneNumber!!.replace("+", "")
                    }
                    val length = if (activity?.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL && activity!!.regCurrentScreenEnum != RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                        (userId?.length ?: 0) + 1
                    } else {
                        email?.length ?: 0
                    }
                    infoTextTitle!!.text = getSpannableString(infoTextCheckPhoneNumber!!, start, start + length)
                }
                Waiting.PIN_AUDIO_TIME -> {
                    infoTextSMS = String.format(resources.getString(R.string.send_pin_code_reg_call_title), userId)
                    val index = infoTextSMS!!.indexOf('+')
                    infoTextTitle!!.text = getSpannableString(infoTextSMS!!, index, index + (userId?.length ?: 0) + 1)
                    infoTextSubTitle?.text = MainApplication.mainContext?.getString(R.string.send_pin_code_reg_call_subtitle) ?: ""
                    timerText!!.text = seconds.toString()
                    timerText!!.visibility = View.VISIBLE
                    sendEmailButton!!.visibility = View.GONE
                    sendAudioPinButton!!.visibility = View.GONE
                    resendOtpCode?.visibility = View.GONE
                    brilliantInfoText?.visibility = View.GONE
                }
                // Starts an audio code request at once; on success, getPin moves to PIN_AUDIO_TIME
                // with a 20 s countdown.
                Waiting.PIN_AUDIO_CALL -> {
                    timerText!!.text = seconds.toString()
                    timerText!!.visibility = View.VISIBLE
                    sendEmailButton!!.visibility = View.GONE
                    getPin(Waiting.PIN_AUDIO_TIME, true)
                }
                // Hides every action, including changing the number; getPin then shows the
                // too-many-attempts text.
                Waiting.PIN_LIMIT_REACHED -> {
                    infoTextTitle!!.visibility = View.GONE
                    timerText!!.visibility = View.GONE
                    sendEmailButton!!.visibility = View.GONE
                    sendAudioPinButton!!.visibility = View.GONE
                    resendOtpCode?.visibility = View.GONE
                    brilliantInfoText?.visibility = View.GONE
                    changeNumberText!!.visibility = View.GONE
                }
                null -> {
                    timerText?.visibility = View.GONE
                    infoTextSubTitle?.visibility = View.GONE
                    resendOtpCode?.visibility = View.GONE
                }
            }
            Log.i(TAG, "TIMER_TEXT = " + timerText!!.text)
        }
    }

    /**
     * Sets up the toolbar, fills the device metadata used by every verification request, then
     * finds the views and attaches the listeners. It dereferences screenManager and mView with !!,
     * so it must run after mView is built and while the fragment is attached.
     */
    private fun initPinFragmentUI() {
        screenManager!!.setTitle(R.string.title_enter_pin)
        screenManager!!.setToolbarVisibility(true)
        screenManager!!.setBackIconVisibility(true)
        var deviceToken: String? = ZangiConfigurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b",null)
        // A token is generated only when none is stored, so later visits and checks reuse the same
        // device token and deviceId.
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString()
            ZangiConfigurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b",deviceToken, true)
        }
        this.deviceToken = deviceToken
        deviceId = deviceToken

        try {
            deviceName = "${Build.MANUFACTURER} ${Build.DEVICE}"
            platformVersion = Build.VERSION.RELEASE
            appVersion = MainApplication.sharedInstance.getVersionName()
            engineVersion = "4.7.4"
            platform = "2"
            osVersion = DeviceManager.getModelSDKString()
            // Defaults to an empty string, which keeps pushToken non-null for the checks' null
            // guards.
            pushToken = ZangiConfigurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID,"")
            // If encoding throws, language stays null and every later check stops at its null
            // guard.
            language = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, e.toString())
        }

        infoTextSMS = String.format(resources.getString(R.string.send_pin_code_reg_title), userId)
        infoTextCheckPhoneNumber = String.format(resources.getString(R.string.check_phone_number_title), userId)

        enterPinCode = mView!!.findViewById<View>(R.id.pin_code) as EditText
        enterPinCode!!.addTextChangedListener(textWatcher)
        enterPinCode!!.letterSpacing = 0.5f
        enterPinCode!!.hint = "----"

        infoTextTitle = mView!!.findViewById<View>(R.id.info_text) as TextView
        infoTextSubTitle = mView!!.findViewById<View>(R.id.registration_pin_sub_title) as TextView
        timerText = mView!!.findViewById<View>(R.id.timer_text) as TextView
        timerText?.visibility = View.VISIBLE
        changeNumberText = mView!!.findViewById<View>(R.id.change_number_textview) as TextView
        sendEmailButton = mView!!.findViewById(R.id.send_email_btn)
        resendOtpCode = mView!!.findViewById(R.id.re_send_otp)
        sendAudioPinButton = mView!!.findViewById(R.id.send_audio_pin_btn)
        // These three views come from EnterPinUI properties rather than from id lookups.
        tooManyAttempsTextView = mView!!.manyAtters
        brilliantInfoText = mView!!.brilliantInfoText
        brilliantBlockedUserInfoText = mView!!.brilliantBlockedUserInfoText

        sendEmailButton!!.setOnClickListener(sendAutoEmailBtnListener)
        sendAudioPinButton!!.setOnClickListener(sendAudioPinBtnListener)
        resendOtpCode!!.setOnClickListener(reSendPinBtnListener)
        changeNumberText!!.setOnClickListener(changeNumberClickListener)
    }

    @Synchronized
    private fun registerCallReceiver() {
        if (audioCallPinReceiver != null) {
            return
        }
        audioCallPinReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val number = intent.getStringExtra("com.zalrebex.dial.PHONE_NUMBER_FOR_LOGIN")
                Log.i("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== $number")
                if (number != null && number.length > 4) {
                    checkPin(number, false, true, true)
                }

            }
        }

        if (activity != null) {
            registerBroadcast(audioCallPinReceiver, IntentFilter("com.zalrebex.dial.CALLING_PHONE_NUMBER_FOR_LOGIN"))
        }
        Log.i(TAG, "CALL Receiver registered")
    }

    @Synchronized
    private fun unregisterCallReceiver() {
        // Unregisters from the activity and clears the field, so a later start registers a fresh
        // receiver.
        if (audioCallPinReceiver == null) {
            return
        }

        activity?.unregisterReceiver(audioCallPinReceiver)
        audioCallPinReceiver = null
    }

    /**
     * Takes the SMS text after the last ':' and trims it; for example, "Code: 1234" yields "1234".
     * Text without a ':' or ending in one is ignored. The result is checked as an automatic SMS
     * code (isAutoCall false) with no error dialog; a repeat start is a no-op.
     */
    @Synchronized
    private fun registerSmsReceiver() {
        if (incomingSmsListener != null) {
            return
        }

        incomingSmsListener = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val message = intent.getStringExtra("com.zalrebex.dial.generic_sms_text")
                if (message != null) {
                    val lowString = message.lowercase()
                    if (lowString.contains(":") && !message.endsWith(":")) {
                        val codeStr = message.substring(message.lastIndexOf(":") + 1)
                        val code = codeStr.trim { it <= ' ' }
                        checkPin(code, false, true, false)
                    }

                }
            }
        }

        if (activity != null) {
            registerBroadcast(incomingSmsListener, IntentFilter("com.zalrebex.dial.generic_sms_receiver"))
        }
        Log.i(TAG, "SMS Receiver registered")
    }

    @Synchronized
    private fun unregisterSmsReceiver() {
        if (incomingSmsListener == null) {
            return
        }

        activity?.unregisterReceiver(incomingSmsListener)
        incomingSmsListener = null
    }


    /**
     * Polls the call log every 5 s for at most the remaining callLogReaderTimerDur. Each tick
     * passes the time elapsed since the 90 s window began as the lookback limit: with 60000 ms
     * left, calls up to 30000 ms old qualify. A number not in checkedNumbers is checked as an
     * audio-call code. A second start while running does nothing.
     */
    @Synchronized
    private fun startCallLogReader() {
        if (callLogReaderTimer != null) {
            return
        }

        callLogReaderTimer = object : CountDownTimer(callLogReaderTimerDur, callLogReaderTimerDeltMils.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i(TAG, "Read phone number timer tick " + millisUntilFinished / 1000)
                callLogReaderTimerDur = millisUntilFinished
                val number = getLastCallDetails(context, callLogReaderTimerDurF - millisUntilFinished)
                if (number != null && !checkedNumbers.contains(number)) {
                    checkPin(number, false, true, true)
                }
            }

            override fun onFinish() {
                Log.i(TAG, "Read phone number timer Finish")
            }
        }.start()
    }

    /**
     * Cancels the poller; callLogReaderTimerDur keeps its last value, so a restart continues the
     * same window.
     */
    @Synchronized
    private fun stopCallLogReader() {
        if (callLogReaderTimer == null) {
            return
        }

        callLogReaderTimer!!.cancel()
        callLogReaderTimer = null
    }

    /**
     * Asks the server to send a code, by audio for any status other than PIN_SMS. The target is
     * the user number on the new server and userId otherwise, and nothing happens without
     * screenManager. On success, it snapshots screenManager's identity into registrationObj for
     * onStop, starts the countdown for timerStatus and starts auto verification. A body of
     * "INVALID" shows the invalid-number alert, a blocked user or a reached limit changes the info
     * text, and a null result offers a retry that calls getPin again with a progress dialog.
     */
    private fun getPin(timerStatus: Waiting, showNotifyDialog: Boolean) {
        val isAudio = timerStatus != Waiting.PIN_SMS
        val rId = if (Constants.IS_NEW_SERVER_ENABLED) {
            screenManager?.getUserNumber()
        } else {
            userId
        }
        if (screenManager != null) {
                HttpRegistrationServiceImpl.getInstance().getVerify(rId, screenManager!!.countryCode, Locale.getDefault().language, screenManager!!.countryIso, isAudio, object : IRegistrationRequestsCallBack{
                    override fun onPostExecute(result: ServiceResult<*>?): Any? {
                        Log.i(TAG, "REGISTRATION getVerify() onPostExecute")
                        if (showNotifyDialog) {
                            ProgressDialogUtils.dismissCurrentDialog()
                        }

                        if (result != null) {
                            if (result.isOk()) {
                                val res: Any? = result.body
                                if (res != null && res == "INVALID") {
                                    if (activity != null && !activity!!.isFinishing) {
                                        showNumberNotValidAlert()
                                    }
                                } else {
                                    registrationObj = RegistrationObjact(screenManager?.userNumber, screenManager?.userEmail, screenManager?.userID, screenManager?.countryCode, screenManager?.countryIso, screenManager?.isNewUser(), screenManager?.countryName)
                                    startTimer(timerStatus)
                                    startAutoVerifySystem()
                                }
                            } else {
                                if (!TextUtils.isEmpty(result.message) && result.message.equals("User is blocked")) {
                                    brilliantInfoText!!.visibility = View.GONE
                                    resendOtpCode!!.visibility = View.GONE
                                    brilliantBlockedUserInfoText!!.visibility = View.VISIBLE
                                } else if (result.message.equals("daily limit reached", ignoreCase = true) || result.message.equals("Attempt limit reached", ignoreCase = true)) {
                                    // Both limit messages are compared ignoring case, while "User
                                    // is blocked" above must match exactly.
                                    setPinInfoState(Waiting.PIN_LIMIT_REACHED, 0)

                                    tooManyAttempsTextView!!.visibility = View.VISIBLE
                                }
                            }
                        } else {
                            val listener = DialogInterface.OnClickListener { dialog, which -> getPin(timerStatus, true) }
                            activity?.let {
                                AlertDialogUtils.showAlertWithMessage(it, R.string.titel_zangi,
                                        R.string.not_connected, R.string.button_try_again, listener, true)
                            }
                        }
                        return null
                    }

                    override fun onPreExecute(): Any? {
                        if (showNotifyDialog && activity != null && !activity!!.isFinishing) {
                            val message = try {
                                resources.getString(R.string.progress_text_get_verify)
                            } catch (e: IllegalStateException) {
                                Log.e(TAG, e.message)
                                ""
                            } catch (e: Resources.NotFoundException) {
                                Log.e(TAG, e.message)
                                ""
                            }
                            ProgressDialogUtils.showDialog(activity, "", message, true)
                        }
                        // The running countdown is cancelled before the request, so no old timer
                        // keeps counting while a new code is sent.
                        stopVerifyTimer()
                        Log.i(TAG, "REGISTRATION getVerify() onPreExecute")
                        return null
                    }
                })

        }
    }

    /**
     * Shows a non-cancelable alert whose OK button runs back(); the dialog is registered as
     * current with AlertDialogUtils and sized after it is shown. Without a context, only a toast
     * appears.
     */
    private fun showNumberNotValidAlert() {
        val context = getContext()
        if (context != null) {
            val alertDialog: AlertDialog.Builder = AlertDialogUtils.getAlertDialog(context)
            alertDialog.setTitle(context.resources.getString(R.string.titel_zangi))
            alertDialog.setMessage(context.resources.getString(R.string.not_valid_number_message))
            alertDialog.setCancelable(false)
            val okText = context.resources.getString(R.string.ok)
            alertDialog.setPositiveButton(okText.uppercase(Locale.getDefault())) { _, _ -> back() }
            val dialog: AlertDialog = alertDialog.create()
            AlertDialogUtils.setCurrentDialog(dialog)
            if (activity != null && !activity!!.isFinishing) {
                dialog.show()
                // The window exists only after show(), so the layout is set afterwards.
                dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        } else {
            Toast.makeText(MainApplication.mainContext, MainApplication.mainContext.resources.getString(R.string.not_valid_number_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * INTERNET_CONECTED retries the last typed code only after a failure has set sendAgainPinCode;
     * validationCode is cleared after the retry, so one reconnect sends it once.
     * INTERNET_CONECTION_FAILED only raises the flag.
     */
    private fun registrNotivicationCenter() {
        NotificationCenter.addObserver(this@EnterPinFragment, NotificationCenter.NotificationType.INTERNET_CONECTED) {
            if (sendAgainPinCode && validationCode != null) {
                seadVerificationCode(validationCode!!)
                validationCode = null
            }
        }
        NotificationCenter.addObserver(this@EnterPinFragment, NotificationCenter.NotificationType.INTERNET_CONECTION_FAILED) {
            sendAgainPinCode = true
        }
    }

    /**
     * Acts only on exactly 4 characters. It remembers the code for a network retry and routes it
     * by flow: the email screens use checkPinFromEmail, and every other screen uses checkPin with
     * error dialogs and no auto flags.
     */
    private fun seadVerificationCode(pinCode: String) {
        if (pinCode.length == 4) {
            validationCode = pinCode
            if (activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL || activity?.regCurrentScreenEnum == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
                checkPinFromEmail(pinCode)
            } else {
                checkPin(pinCode, true, false, false)
            }
        }
    }

    /**
     * Removes both network observers and stops the receivers, the poller and the countdown tied to
     * this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this)
        sendAgainPinCode = false
        validationCode = null
        stopAutoVerifySystem()
        stopVerifyTimer()
    }

    /**
     * Does nothing unless the feature flag is on; each part ignores a repeat start, so calling
     * this after every failure adds no duplicates.
     */
    private fun startAutoVerifySystem() {
        if (Constants.IS_AUTO_CALL_VERIFICATION_ENABLED) {
            registerCallReceiver()
            registerSmsReceiver()
            startCallLogReader()
        }
    }

    /**
     * Mirrors startAutoVerifySystem under the same flag; each part ignores a second stop.
     */
    private fun stopAutoVerifySystem() {
        if (Constants.IS_AUTO_CALL_VERIFICATION_ENABLED) {
            unregisterCallReceiver()
            unregisterSmsReceiver()
            stopCallLogReader()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
    }


    /**
     * Saves the attempt and the countdown whenever the screen stops. A null registrationObj
     * serializes to "null", and in that case the value already stored is written back. The timer
     * label text is saved as seconds; if the label is empty, onCreateView later finds no saved
     * time and startTimer uses 90 s.
     */
    override fun onStop() {
        super.onStop()
        registrationObjJson = Gson().toJson(registrationObj)
        if (!TextUtils.isEmpty(registrationObjJson) && registrationObjJson.equals("null")) {
            registrationObjJson =  ZangiConfigurationService.getString("REGISTRATION_OBJACT", null)
        }
        ZangiConfigurationService.putString("REGISTRATION_OBJACT", registrationObjJson, true)
        ZangiConfigurationService.putString("KILL_TIMER_TIME", timerText?.text.toString(), true)
    }

    /**
     * Cancels the timer without clearing the reference; startTimer replaces it anyway.
     */
    private fun stopVerifyTimer() {
        if (verifyCountDownTimer != null) {
            verifyCountDownTimer!!.cancel()
        }
    }

    /**
     * The host activity seen as a RegistrationManager, read anew on each access; it is null when
     * the fragment is not attached.
     */
    val screenManager: RegistrationManager?
        get() {
            val activity = getActivity()
            if (activity != null) {
                return activity as RegistrationActivity
            }
            return null
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every layout change moves the view back to a y of 80.dp.
        mView?.addOnLayoutChangeListener { view, i, i2, i3, i4, i5, i6, i7, i8 ->
            val top = 80.dp
            mView?.y = top.toFloat()
        }
    }

    /**
     * Shows a progress dialog and runs ResendEmailTask with this fragment on
     * requestServiceExecutor; callers pass countryIso as countryCode.
     */
    protected fun resendEmail(email: String?, countryCode: String?) {
        if (activity != null&&!activity!!.isFinishing) {
            ProgressDialogUtils.showDialog(activity, "", resources.getString(R.string.progress_text_set_verify), true)
        }
        if (email != null && countryCode != null) {
            val resendTask = ResendEmailTask(email, countryCode, this)
            resendTask.executeOnExecutor(MainApplication.requestServiceExecutor)
        }
    }

    /**
     * Retrofit variant of resendEmail. Success restarts the PIN_SMS countdown and snapshots the
     * identity into registrationObj, a rejected result shows the server's message, and no body or
     * a network failure shows the server-error alert. The progress dialog is dismissed in every
     * outcome.
     */
    protected fun resendEmaill(email: String?, countryCode: String?) {
        if (activity != null&&!activity!!.isFinishing) {
            ProgressDialogUtils.showDialog(activity, "", resources.getString(R.string.progress_text_set_verify), true)
        }
        if (email != null && countryCode != null) {
            HTTPServices.requestValidateByEmail(email, countryCode, object : retrofit2.Callback<ServiceResult<*>> {
                override fun onFailure(call: Call<ServiceResult<*>>, t: Throwable) {
                    ProgressDialogUtils.dismissCurrentDialog()
                    showAlertWithMessage(R.string.not_connected_server_error)
                }

                override fun onResponse(call: Call<ServiceResult<*>>, response: Response<ServiceResult<*>>?) {
                    ProgressDialogUtils.dismissCurrentDialog()
                    var serverResponse: ServiceResult<*>? = null
                    if (response != null) {
                        serverResponse = response.body()
                    }
                    if (serverResponse != null && serverResponse.isOk()) {
                        // The countdown starts before registrationObj is set, so the snapshot is
                        // taken only after a confirmed send.
                        startTimer(Waiting.PIN_SMS)
                        registrationObj = RegistrationObjact(screenManager?.userNumber, screenManager?.userEmail, screenManager?.userID, screenManager?.countryCode, screenManager?.countryIso, screenManager?.isNewUser(), screenManager?.countryName)
                    } else if (serverResponse != null && !serverResponse.isOk()) {
                        if (activity != null) {
                            AlertDialogUtils.showAlertWithMessage(activity, response!!.body()!!.message, false)
                        }
                    } else {
                        showAlertWithMessage(R.string.not_connected_server_error)
                    }
                }
            })
        }
    }
}
