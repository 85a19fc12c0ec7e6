package com.zalrebex.project.core.wrapper

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Stand-in for the app's native call and messaging engine, which is not part of this build. It
 * carries the app's messages and receipts to the messaging server at the signalling host (here the
 * server stand-in, stubs/com/zalrebex/server) and keeps the signed-in user's connection to it open:
 * what arrives is handed to the app's receive paths as the native engine would, messages and
 * receipts to ZangiMessagingService, the connection's state to RegistrationService. No media, and
 * no configured addresses to give.
 */
object ProjectWrapperHolder {

    @Volatile
    private var connection: Connection? = null

    /** The user's connection: registers, then waits for the user's events until it is replaced or closed. */
    private class Connection(val host: String, val username: String, val token: String) : Thread("engine-signal") {
        override fun run() {
            var wait = 0
            while (connection === this) {
                try {
                    val answer = post(this, "/signal", mapOf("wait" to wait.toString()))
                    if (connection !== this) break
                    if (answer == null) {
                        // The server refused the user: no use trying again with the same token.
                        RegistrationService.failed()
                        break
                    }
                    if (wait == 0) RegistrationService.connected()
                    wait = 20_000
                    answer.getAsJsonArray("body")?.forEach { dispatch(it.asJsonObject) }
                } catch (e: IOException) {
                    if (wait != 0) RegistrationService.failed()
                    wait = 0
                    try {
                        sleep(1000)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
        }
    }

    private fun dispatch(event: JsonObject) {
        val from = event.get("from").asString
        val msgId = event.get("msgId")?.takeUnless { it.isJsonNull }?.asString
        when (val type = event.get("type").asString) {
            "message" -> ZangiMessagingService.getInstance().onMessageReceived(from, event.get("message").asString)
            "delivery", "seen" -> ZangiMessagingService.getInstance().onReceiptReceived(from, msgId, type)
        }
    }

    /** Opens the messaging connection of the user that username and token sign in, at host; an open one for the same user stays. */
    fun register(host: String, username: String, token: String) {
        val open = connection
        if (open != null && open.host == host && open.username == username && open.token == token) return
        val next = Connection(host, username, token)
        next.isDaemon = true
        connection = next
        open?.interrupt()
        next.start()
    }

    /** Closes the messaging connection. */
    fun unregister() {
        connection?.interrupt()
        connection = null
    }

    /** Sends a message (the app's JSON of it) to the user to; true once the server has taken it. */
    fun sendMessage(to: String?, msgId: String?, message: String): Boolean =
        send("/v3/sendmsgclient/li", mapOf("to" to to, "msgId" to msgId, "message" to message))

    /** Sends the delivery or seen (status) receipt of the message msgId back to its sender to. */
    fun sendDelivery(to: String?, msgId: String?, status: String): Boolean =
        send("/v3/senddelivery/li", mapOf("to" to to, "msgId" to msgId, "status" to status))

    private fun send(path: String, form: Map<String, String?>): Boolean {
        val open = connection ?: return false
        return try {
            post(open, path, form)?.get("ok")?.asBoolean == true
        } catch (e: IOException) {
            false
        }
    }

    /** Posts the form with the user's credentials; the server's JSON answer, or null when it refuses the user. */
    private fun post(connection: Connection, path: String, form: Map<String, String?>): JsonObject? {
        val body = (mapOf("username" to connection.username, "token" to connection.token) + form).entries
            .joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }
        val http = URL("http://" + connection.host + path).openConnection() as HttpURLConnection
        try {
            http.connectTimeout = 10_000
            http.readTimeout = 30_000
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            http.outputStream.use { it.write(body.toByteArray()) }
            if (http.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) return null
            return JsonParser.parseString(http.inputStream.bufferedReader().use { it.readText() }).asJsonObject
        } finally {
            http.disconnect()
        }
    }

    /** The app reports a network change or a changed low-data setting (a NetUtils.NetworkType value). */
    fun onNetChange(netType: Int) {
    }

    /** The engine's configured address of the given UrlConfigType (ordinal): none without the engine. */
    fun getUrlByType(type: Int): String = ""
}
