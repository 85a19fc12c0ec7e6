package com.zalrebex.project.core.services.impl

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.briliantengine.AddDocument
import com.zalrebex.project.core.configfile.UrlConfig
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ServiceResultEnum
import com.zalrebex.project.core.model.http.UserRegistrationStatus
import com.zalrebex.project.core.registerDomain.Device
import com.zalrebex.project.core.registerDomain.Register
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CreditListInoItem
import com.zalrebex.project.core.utils.PaidListInfoItem
import com.zalrebex.project.core.utils.ZangiEngineUtils
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app's HTTP client. Each call posts a form (the user's id and token and the call's values) to
 * `<base>/v3/<name>/<prefix>`, where name is the UrlConfigType's name in lower case without
 * underscores, and reads the server's JSON answer {"ok", "body", "message"} into a ServiceResult.
 * The base is the SERVER_BASE_URL setting, else UrlConfig.baseLink. When no server answers, the
 * call throws IOException and the caller's fallback applies; the registration calls, whose callers
 * read no answer as no connection, return null instead.
 */
class ZangiHTTPServices private constructor() {

    private val gson = Gson()

    /** The page of the operator's web services for action ("1": extended services). */
    @Throws(IOException::class)
    fun getAddCreditUrl(retry: Boolean, action: String?): ServiceResult<String> =
        request(UrlConfigType.GET_ADD_CREDIT_URL, mapOf("action" to action), String::class.java, retry)

    /** The review state of the user's documents and the page to add them. */
    @Throws(IOException::class)
    fun getDocumentStatus(userName: String?, retry: Boolean): ServiceResult<AddDocument> =
        request(UrlConfigType.GET_DOCUMENT_STATUS, mapOf("username" to userName), AddDocument::class.java, retry)

    /** The DID (phone) number the operator gave the user; an empty body when there is none. */
    @Throws(IOException::class)
    fun getDidNumber(retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.GET_DID_NUMBER, emptyMap(), String::class.java, retry)

    /** The page where the user buys a DID number. */
    @Throws(IOException::class)
    fun didPurchase(userName: String?, retry: Boolean): ServiceResult<AddDocument> =
        request(UrlConfigType.GET_DID_PURCHASE, mapOf("username" to userName), AddDocument::class.java, retry)

    /** Stores one of the user's settings on the server (for example JOIN_PUSH). */
    @Throws(IOException::class)
    fun setUserSettings(key: String, value: String, retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.SET_USER_SETTINGS, mapOf("key" to key, "value" to value), String::class.java, retry)

    /** Deletes the user's account on the server. */
    @Throws(IOException::class)
    fun deleteUser(retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.DELETE_USER, emptyMap(), String::class.java, retry)

    /** Sends an SMS with message to the number to, paid from the user's credit; the body "OK" once it went. */
    @Throws(IOException::class)
    fun sendSms(to: String, message: String, retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.SEND_SMS, mapOf("to" to to, "message" to message), String::class.java, retry)

    /** The numbers the user blocked. */
    @Throws(IOException::class)
    fun getBlockedContacts(retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.BLOCK_CONTACTS, emptyMap(), listOf(String::class.java), retry)

    /** Blocks the number block and unblocks unblock (either may be null); the numbers the user blocked. */
    @Throws(IOException::class)
    fun blockContacts(block: String?, unblock: String?, retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.BLOCK_CONTACTS, mapOf("block" to block, "unblock" to unblock), listOf(String::class.java), retry)

    /** The presence of the users with these numbers. */
    @Throws(IOException::class)
    fun getUsersStatus(numbers: List<String>, retry: Boolean): ServiceResult<List<LastActivity>> =
        request(UrlConfigType.USER_CHECK, mapOf("numbers" to numbers.joinToString(",")), listOf(LastActivity::class.java), retry)

    /** Reports number's user (type "1": a scammer); null without an answer. */
    fun requestScammerReport(number: String, type: String): ServiceResult<String>? =
        orNull { request(UrlConfigType.SCAMMER_REPORT, mapOf("number" to number, "type" to type), String::class.java, false) }

    /** Which of numbers and emails are the app's users': {registered, fullNumber, email, profileInfo} each. */
    @Throws(IOException::class)
    fun checkNumbers(numbers: List<String>, emails: List<String>, retry: Boolean): ServiceResult<ArrayList<HashMap<String, Any?>>> =
        request(UrlConfigType.CHECK_NUMBERS, mapOf("numbers" to numbers.joinToString(","), "emails" to emails.joinToString(",")),
            object : TypeToken<ArrayList<HashMap<String, Any?>>>() {}.type, retry)

    /** Changes the group jid's admins (params: number and role, or adminState) or adds a member (add); members names them, for a group the server doesn't know yet. */
    @Throws(IOException::class)
    fun changeRoomRoles(jid: String, members: String, params: Map<String, String>, retry: Boolean): ServiceResult<RoomManager.RoomState> =
        request(if ("add" in params) "roomaddmember" else "roomchangerole", mapOf("room" to jid, "members" to members) + params, RoomManager.RoomState::class.java, retry)

    /** The user's roaming numbers. */
    @Throws(IOException::class)
    fun getRoamingList(retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.GET_ROAMING_LIST, emptyMap(), listOf(String::class.java), retry)

    /** The names of the services the user joined. */
    @Throws(IOException::class)
    fun getJoinedServices(retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.GET_JOINED_SERVICES, emptyMap(), listOf(String::class.java), retry)

    /** The names of the virtual networks the user joined. */
    @Throws(IOException::class)
    fun getJoinedNetworks(retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.GET_JOINED_NETWORK, emptyMap(), listOf(String::class.java), retry)

    /** The user's top-ups. */
    @Throws(IOException::class)
    fun getPaymentHistory(retry: Boolean): ServiceResult<List<CreditListInoItem>> =
        request(UrlConfigType.GET_PAYMENT_HISTORY, emptyMap(), listOf(CreditListInoItem::class.java), retry)

    /** The user's paid calls. */
    @Throws(IOException::class)
    fun getCallHistory(retry: Boolean): ServiceResult<List<PaidListInfoItem>> =
        request(UrlConfigType.GET_CALL_HISTORY, emptyMap(), listOf(PaidListInfoItem::class.java), retry)

    /** Sets the password of the user's account. */
    @Throws(IOException::class)
    fun setPassword(password: String, retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.SET_PASSWORD, mapOf("password" to password), String::class.java, retry)

    /** Stores the user's name and photo hash (empty: no photo) as others see them. */
    @Throws(IOException::class)
    fun editProfile(firstName: String?, lastName: String?, img: String?, retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.PROFILE_EDIT, mapOf("firstName" to firstName, "lastName" to lastName, "img" to img), String::class.java, retry)

    /** The profile the server keeps for number. */
    @Throws(IOException::class)
    fun getProfile(number: String?, retry: Boolean): ServiceResult<Profile> =
        request(UrlConfigType.PROFILE_GET, mapOf("number" to number), Profile::class.java, retry)

    /** The names of the sticker packs the store offers. */
    @Throws(IOException::class)
    fun getStickerPackages(retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.GET_PACKAGE, emptyMap(), listOf(String::class.java), retry)

    /** The link that invites others to the app in the user's name. */
    @Throws(IOException::class)
    fun getDeepLink(retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.GET_DEEP_LINK, emptyMap(), String::class.java, retry)

    /** Where the server places the user: {"countryCode": ISO code, "time": its time}. */
    fun getLocation(retry: Boolean): ServiceResult<Map<String, String>>? =
        orNull { request(UrlConfigType.LOCATION, emptyMap(), TypeToken.getParameterized(Map::class.java, String::class.java, String::class.java).type, retry) }

    /** One-tap registration of this device: the account's token, number and profile, or type "blocked"; not ok without an answer. */
    fun requestRegister(device: Device, countryCode: String?, regionCode: String?, time: String?): ServiceResult<Register> =
        orNull {
            request(UrlConfigType.REGISTER_DUMMY, deviceForm(device.deviceToken, device.deviceName, device.platformVersion, device.appVersion,
                device.engineVersion, device.language, device.platform, device.pushToken) +
                mapOf("osVersion" to device.osVersion, "countryCode" to countryCode, "regionCode" to regionCode, "time" to time), Register::class.java, false)
        } ?: ServiceResult<Register>().also { it.status = ServiceResultEnum.FAILED }

    /** Signs in the number, or the e-mail address (isEmail), with the account's password: the account's token, number and e-mail. */
    fun signInByPassword(login: String, password: String, isEmail: Boolean): ServiceResult<Register>? =
        orNull {
            request(if (isEmail) UrlConfigType.SIGN_IN_BY_EMAIL_PASSWORD else UrlConfigType.SIGN_IN_BY_PASSWORD,
                mapOf((if (isEmail) "email" else "number") to login, "password" to password), Register::class.java, false)
        }

    /** Whether the number or e-mail (params "number" or "email") has an account and a password, and its region. */
    fun checkUserRegistrationStatus(params: Map<String, String>, retry: Boolean): ServiceResult<UserRegistrationStatus>? =
        orNull { request(UrlConfigType.CHECK_USER_REGISTRATION_STATUS, params, UserRegistrationStatus::class.java, retry) }

    /** Has the server send a PIN to the e-mail address. */
    fun requestValidateByEmail(email: String?, regionCode: String?, retry: Boolean): ServiceResult<String>? =
        orNull { request(UrlConfigType.VALIDATE_BY_EMAIL, mapOf("email" to email, "regionCode" to regionCode), String::class.java, retry) }

    /** Sign-in with a Google account's ID token: the account as a registration gives it. */
    fun requestSignInByGoogleAccount(idToken: String?, regionCode: String?, deviceToken: String?, deviceName: String?, platformVersion: String?,
                                     appVersion: String?, engineVersion: String?, language: String?, platform: String?, pushToken: String?): ServiceResult<Register>? =
        orNull {
            request(UrlConfigType.GOOGLE_SIGN_IN_ID_TOKEN, deviceForm(deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken) +
                mapOf("idToken" to idToken, "regionCode" to regionCode), Register::class.java, false)
        }

    /** Stores the user's public end-to-end key on the server. */
    @Throws(IOException::class)
    fun addCryptKey(key: String, retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.ADD_CRYPT_KEY, mapOf("key" to key), String::class.java, retry)

    /** Removes the key of the user that userName and token sign in (not always the current user). */
    @Throws(IOException::class)
    fun removeCryptKey(userName: String?, token: String?, retry: Boolean): ServiceResult<String> =
        request(UrlConfigType.REMOVE_CRYPT_KEY, mapOf("username" to userName, "token" to token), String::class.java, retry)

    /** An address in the server's file store for each name, to upload the file to and fetch it from. */
    @Throws(IOException::class)
    fun getSignedUrlList(keys: List<String>, retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.GET_SIGNED_URL_LIST, mapOf("keys" to keys.joinToString(",")), listOf(String::class.java), retry)

    /** Where requests go: the SERVER_BASE_URL setting, else the app's configured server. */
    internal fun getBaseUrl(): String =
        ZangiConfigurationService.getString(SERVER_BASE_URL, null).takeUnless { it.isNullOrEmpty() } ?: UrlConfig.baseLink

    /** The device's fields as registration requests send them. */
    internal fun deviceForm(deviceToken: String?, deviceName: String?, platformVersion: String?, appVersion: String?, engineVersion: String?,
                            language: String?, platform: String?, pushToken: String?): Map<String, String?> =
        mapOf("deviceToken" to deviceToken, "deviceName" to deviceName, "platformVersion" to platformVersion, "appVersion" to appVersion,
            "engineVersion" to engineVersion, "language" to language, "platform" to platform, "pushToken" to pushToken)

    private fun <T> orNull(call: () -> ServiceResult<T>): ServiceResult<T>? =
        try {
            call()
        } catch (e: IOException) {
            null
        }

    private fun listOf(element: Type): Type = TypeToken.getParameterized(List::class.java, element).type

    @Throws(IOException::class)
    internal fun <T> request(type: UrlConfigType, params: Map<String, String?>, bodyType: Type, retry: Boolean): ServiceResult<T> =
        request(type.name.lowercase().replace("_", ""), params, bodyType, retry)

    /** A request by its name: the group chats' requests, which the server's messaging side takes, have no UrlConfigType. */
    @Throws(IOException::class)
    private fun <T> request(name: String, params: Map<String, String?>, bodyType: Type, retry: Boolean): ServiceResult<T> {
        return try {
            post(name, params, bodyType)
        } catch (e: IOException) {
            if (!retry) throw e
            post(name, params, bodyType)
        }
    }

    @Throws(IOException::class)
    private fun <T> post(name: String, params: Map<String, String?>, bodyType: Type): ServiceResult<T> {
        val form = (mapOf("username" to ZangiEngineUtils.getCurrentRegisteredUserId(""), "token" to AppUserManager.accessToken) + params)
            .entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }
        val url = URL(getBaseUrl() + "/v3/" + name + "/" + UrlConfig.prefix)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return parse(code, text, bodyType)
        } finally {
            connection.disconnect()
        }
    }

    private fun <T> parse(code: Int, text: String, bodyType: Type): ServiceResult<T> {
        val result = ServiceResult<T>()
        val json: JsonObject? = try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: RuntimeException) {
            null
        }
        result.isOk = code in 200..299 && (json?.get("ok")?.takeUnless { it.isJsonNull }?.asBoolean ?: false)
        result.message = json?.get("message")?.takeUnless { it.isJsonNull }?.asString ?: if (json == null) text else null
        json?.get("body")?.takeUnless { it.isJsonNull }?.let { result.body = gson.fromJson<T>(it, bodyType) }
        result.status = if (result.isOk) ServiceResultEnum.SUCCESS else ServiceResultEnum.FAILED
        return result
    }

    companion object {
        /** The setting that holds the app server's base address, for example "http://127.0.0.1:8080/appServices". */
        const val SERVER_BASE_URL = "SERVER_BASE_URL"
        private const val TIMEOUT_MS = 15000
        private val instance = ZangiHTTPServices()

        @JvmStatic
        fun getInstance(): ZangiHTTPServices = instance
    }
}
