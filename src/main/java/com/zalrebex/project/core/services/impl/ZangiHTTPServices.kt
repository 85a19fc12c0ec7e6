package com.zalrebex.project.core.services.impl

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zalrebex.project.core.briliantengine.AddDocument
import com.zalrebex.project.core.configfile.UrlConfig
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ServiceResultEnum
import com.zalrebex.project.core.utils.CreditListInoItem
import com.zalrebex.project.core.utils.PaidListInfoItem
import com.zalrebex.project.core.utils.ZangiEngineUtils
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app's HTTP client. Each call posts a form (the user's id and the call's values) to
 * `<base>/v3/<name>/<prefix>`, where name is the UrlConfigType's name in lower case without
 * underscores, and reads the server's JSON answer {"ok", "body", "message"} into a ServiceResult.
 * The base is the SERVER_BASE_URL setting, else UrlConfig.baseLink. When no server answers, the
 * call throws IOException and the caller's fallback applies.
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

    /** The numbers the user blocked. */
    @Throws(IOException::class)
    fun getBlockedContacts(retry: Boolean): ServiceResult<List<String>> =
        request(UrlConfigType.BLOCK_CONTACTS, emptyMap(), listOf(String::class.java), retry)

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

    /** Where requests go: the SERVER_BASE_URL setting, else the app's configured server. */
    private fun getBaseUrl(): String =
        ZangiConfigurationService.getString(SERVER_BASE_URL, null).takeUnless { it.isNullOrEmpty() } ?: UrlConfig.baseLink

    private fun listOf(element: Type): Type = TypeToken.getParameterized(List::class.java, element).type

    @Throws(IOException::class)
    private fun <T> request(type: UrlConfigType, params: Map<String, String?>, bodyType: Type, retry: Boolean): ServiceResult<T> {
        return try {
            post(type, params, bodyType)
        } catch (e: IOException) {
            if (!retry) throw e
            post(type, params, bodyType)
        }
    }

    @Throws(IOException::class)
    private fun <T> post(type: UrlConfigType, params: Map<String, String?>, bodyType: Type): ServiceResult<T> {
        val form = (mapOf("username" to ZangiEngineUtils.getCurrentRegisteredUserId("")) + params)
            .entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }
        val url = URL(getBaseUrl() + "/v3/" + type.name.lowercase().replace("_", "") + "/" + UrlConfig.prefix)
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
