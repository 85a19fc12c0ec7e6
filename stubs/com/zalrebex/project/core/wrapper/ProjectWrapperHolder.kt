package com.zalrebex.project.core.wrapper

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrebex.project.core.RtmpEvent
import com.zalrebex.project.core.SignalingEventType
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Stand-in for the app's native call and messaging engine, which is not part of this build. It
 * carries the app's messages, receipts and call signals (CallSession) to the messaging server at the
 * signalling host (here the server stand-in, stubs/com/zalrebex/server) and keeps the signed-in
 * user's connection to it open: what arrives is handed to the app's receive paths as the native
 * engine would, messages and receipts to ZangiMessagingService, the registration's state (with the
 * account's settings, such as a ban) and the calls' events to SignalingService.OnRtmpEvent, a group
 * call's members leaving it to ConferenceManager.onMemberLeft.
 * Signalling states only: no media (a call's audio is reported as started once both sides have
 * accepted), and no configured addresses to give.
 */
object ProjectWrapperHolder {

    @Volatile
    private var connection: Connection? = null

    /** The user's connection: registers, then waits for the user's events until it is replaced or closed. */
    private class Connection(val host: String, val username: String, val token: String) : Thread("engine-signal") {
        override fun run() {
            var wait = 0
            var told: String? = null
            while (connection === this) {
                try {
                    val answer = post(this, "/signal", mapOf("wait" to wait.toString(), "background" to background.toString()))
                    if (connection !== this) {
                        // A connection that ends leaves the events it got for its user's next one.
                        answer?.getAsJsonArray("body")?.forEach { left.add(key to it.asJsonObject) }
                        connection?.takeLeft()
                        break
                    }
                    if (answer == null) {
                        // The server refused the user: no use trying again with the same token.
                        event(SignalingEventType.reg_event_type_registration_failure) { messageType = "401 Unauthorized" }
                        break
                    }
                    val heard = text(answer, "message")
                    if (wait == 0) {
                        event(SignalingEventType.status_event_tcpconnected)
                        val now = System.currentTimeMillis()
                        event(SignalingEventType.reg_event_type_registration_success) { registerTime = now; settings = heard }
                        takeLeft()
                    } else if (heard != told) {
                        // The account's settings changed while connected: handed on as a registration refresh.
                        val now = System.currentTimeMillis()
                        event(SignalingEventType.reg_event_type_registration_success) { registerTime = now; isXmppConnect = 1; settings = heard }
                    }
                    told = heard
                    wait = 20_000
                    answer.getAsJsonArray("body")?.forEach { dispatch(it.asJsonObject) }
                } catch (e: IOException) {
                    if (wait != 0 && connection === this) {
                        event(SignalingEventType.status_event_tcpdisconnected)
                        event(SignalingEventType.reg_event_type_registration_failure) { messageType = e.message }
                    }
                    wait = 0
                    try {
                        sleep(1000)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
        }

        /** The user at the server: the connections that leave events and take them. */
        val key get() = "$username@$host"

        /** Hands on the events an ended connection of this user left. */
        fun takeLeft() {
            for (event in left) if (event.first == key && left.remove(event)) dispatch(event.second)
        }
    }

    /** Events that ended connections got, by user (Connection.key), for the next connection. */
    private val left = ConcurrentLinkedQueue<Pair<String, JsonObject>>()

    @Volatile
    private var background = false

    /** Call signals go out one at a time, off the caller's thread. */
    private val calls = Executors.newSingleThreadExecutor { Thread(it, "engine-calls").apply { isDaemon = true } }

    private fun dispatch(event: JsonObject) {
        val from = event.get("from").asString
        val msgId = event.get("msgId")?.takeUnless { it.isJsonNull }?.asString
        when (val type = event.get("type").asString) {
            // A group's message comes with the group (room: its id, name and members' roles).
            "message" -> ZangiMessagingService.getInstance().onMessageReceived(from, event.get("message").asString, event.get("room")?.toString())
            "delivery", "seen" -> ZangiMessagingService.getInstance().onReceiptReceived(from, msgId, type)
            "typing" -> ZangiMessagingService.getInstance().onChatActivityReceived(from, text(event, "kind"))
            "call_invite" -> event(SignalingEventType.call_event_type_incoming) {
                callId = text(event, "callId")
                callNumber = from
                firstName = text(event, "firstName")
                lastName = text(event, "lastName")
                time = event.get("time")?.asLong ?: 0L
                isVideo = text(event, "video").toBoolean()
                roomId = text(event, "roomId")
                conferenceInitiator = text(event, "initiator")
            }
            "call_ringing" -> event(SignalingEventType.call_event_type_ringing) { callId = text(event, "callId") }
            "call_accept" -> {
                event(SignalingEventType.call_event_type_accepted) { callId = text(event, "callId") }
                event(SignalingEventType.status_event_audio) { callId = text(event, "callId") }
            }
            "call_decline", "call_hangup" -> {
                // In a group call a member's decline or hang-up is that member's leaving; only the one who
                // called this side ends the call with it.
                val call = AVSession.getSession(text(event, "callId"))?.session
                if (call?.isConference == true && from != call.peer) ConferenceManager.onMemberLeft(call.callId, from)
                else event(if (type == "call_decline") SignalingEventType.call_event_type_decline else SignalingEventType.call_event_type_closed) { callId = text(event, "callId") }
            }
        }
    }

    private fun text(event: JsonObject, name: String): String? = event.get(name)?.takeUnless { it.isJsonNull }?.asString

    /** Hands an event to the app's signalling service, as the engine's callback does. */
    private fun event(type: SignalingEventType, fill: RtmpEvent.() -> Unit = {}) {
        SignalingService.OnRtmpEvent(RtmpEvent(type).apply(fill))
    }

    /**
     * Sends the call's signal to its party. An invite the server takes is reported as the
     * outgoing call, one it refuses as not found (no such user) or unavailable (no server); an
     * accepted call's audio as started.
     */
    internal fun sendCallSignal(call: CallSession, signal: String, form: Map<String, String?> = emptyMap()) {
        calls.execute {
            val sent = send(if (call.isConference) "/v3/groupcallsignal/li" else "/v3/callsignal/li", form + mapOf("signal" to signal, "callId" to call.callId, "to" to call.peer))
            when {
                signal == "invite" && sent == true -> event(SignalingEventType.call_event_type_outgoing_call) { callId = call.callId }
                signal == "invite" -> event(if (sent == false) SignalingEventType.call_event_type_not_found else SignalingEventType.call_event_type_temporarily_unavailable) { callId = call.callId }
                signal == "accept" && sent == true -> event(SignalingEventType.status_event_audio) { callId = call.callId }
            }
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
        send("/v3/sendmsgclient/li", mapOf("to" to to, "msgId" to msgId, "message" to message)) == true

    /** Sends the delivery or seen (status) receipt of the message msgId back to its sender to. */
    fun sendDelivery(to: String?, msgId: String?, status: String): Boolean =
        send("/v3/senddelivery/li", mapOf("to" to to, "msgId" to msgId, "status" to status)) == true

    /** Tells the user to that this user types, records or sends a file (kind) in their chat. */
    fun sendChatActivity(to: String?, kind: String): Boolean = send("/v3/sendtyping/li", mapOf("to" to to, "kind" to kind)) == true

    /** The server's ok, or null when there is no connection or no server. */
    private fun send(path: String, form: Map<String, String?>): Boolean? {
        val open = connection ?: return null
        return try {
            post(open, path, form)?.get("ok")?.asBoolean == true
        } catch (e: IOException) {
            null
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

    /** The app went to the background or came back; the connection's next wait tells the server. */
    fun setAppState(isBackground: Boolean) {
        background = isBackground
    }

    /** The engine's configured address of the given UrlConfigType (ordinal): none without the engine. */
    fun getUrlByType(type: Int): String = ""
}
