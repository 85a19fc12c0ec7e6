package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.EmailRegistrationResponse
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import java.io.IOException
import java.lang.reflect.Type

/**
 * The PIN steps of registration, sent through ZangiHTTPServices off the main thread: the callback's
 * onPreExecute runs before the request, onPostExecute on the main thread with the answer, or null
 * when the server doesn't answer.
 */
class HttpRegistrationServiceImpl private constructor() {

    /** Has the server send a PIN to the number, by SMS or (isAudio) by a call; body "INVALID" for a number it refuses. */
    fun getVerify(number: String?, countryCode: String?, language: String?, regionCode: String?, isAudio: Boolean, callBack: IRegistrationRequestsCallBack) =
        send(UrlConfigType.GET_VERIFY, mapOf("number" to number, "countryCode" to countryCode, "language" to language,
            "regionCode" to regionCode, "isAudio" to isAudio.toString()), String::class.java, callBack)

    /** Signs the number in with the PIN it was sent: the access token and virtual networks. */
    fun checkPinCode(number: String?, pin: String?, deviceToken: String?, deviceName: String?, platformVersion: String?, appVersion: String?,
                     engineVersion: String?, language: String?, platform: String?, osVersion: String?, pushToken: String?, isAutoCall: Boolean,
                     deviceId: String?, countryCode: String?, regionCode: String?, isDebug: Boolean, callBack: IRegistrationRequestsCallBack) =
        send(UrlConfigType.SIGN_IN_VN, pinForm(number, pin, osVersion, isAutoCall, deviceId, countryCode, regionCode, isDebug) +
            ZangiHTTPServices.getInstance().deviceForm(deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken),
            SignInResponse::class.java, callBack)

    /** The older server's PIN check, which also sets the account's password. */
    fun setVerify(number: String?, password: String?, pin: String?, deviceToken: String?, deviceName: String?, platformVersion: String?,
                  appVersion: String?, engineVersion: String?, language: String?, platform: String?, osVersion: String?, pushToken: String?,
                  isAutoCall: Boolean, deviceId: String?, countryCode: String?, regionCode: String?, isDebug: Boolean, callBack: IRegistrationRequestsCallBack) =
        send(UrlConfigType.SET_VERIFY, pinForm(number, pin, osVersion, isAutoCall, deviceId, countryCode, regionCode, isDebug) +
            mapOf("password" to password) +
            ZangiHTTPServices.getInstance().deviceForm(deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken),
            String::class.java, callBack)

    /** Signs the e-mail address in with the PIN it was sent: the account's number and token. */
    fun requestSignInByEmail(regionCode: String?, deviceName: String?, platformVersion: String?, appVersion: String?, platform: String?,
                             deviceToken: String?, pin: String?, email: String?, engineVersion: String?, language: String?,
                             callBack: IRegistrationRequestsCallBack) =
        send(UrlConfigType.SIGN_IN_BY_EMAIL, mapOf("email" to email, "pin" to pin, "regionCode" to regionCode) +
            ZangiHTTPServices.getInstance().deviceForm(deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, null),
            EmailRegistrationResponse::class.java, callBack)

    private fun pinForm(number: String?, pin: String?, osVersion: String?, isAutoCall: Boolean, deviceId: String?, countryCode: String?,
                        regionCode: String?, isDebug: Boolean) =
        mapOf("number" to number, "pin" to pin, "osVersion" to osVersion, "isAutoCall" to isAutoCall.toString(), "deviceId" to deviceId, "countryCode" to countryCode,
            "regionCode" to regionCode, "isDebug" to isDebug.toString())

    private fun send(type: UrlConfigType, form: Map<String, String?>, bodyType: Type, callBack: IRegistrationRequestsCallBack) {
        callBack.onPreExecute()
        MainApplication.requestServiceExecutor.execute {
            val result: ServiceResult<*>? = try {
                ZangiHTTPServices.getInstance().request<Any>(type, form, bodyType, false)
            } catch (e: IOException) {
                null
            }
            MainApplication.mainHandler.post { callBack.onPostExecute(result) }
        }
    }

    companion object {
        private val instance = HttpRegistrationServiceImpl()

        @JvmStatic
        fun getInstance(): HttpRegistrationServiceImpl = instance
    }
}
