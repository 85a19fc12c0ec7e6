package com.zalrebex.project

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrebex.project.core.registerDomain.Device
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.items.conversationAdapterItems.ZChatAvatarMenuController
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.server.AppServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.UUID

/** The server stand-in for a test or the start: on a free port, with the app's server settings pointed at it. */
class TestServer : ExternalResource() {
    lateinit var server: AppServer
    val base: String get() = "http://127.0.0.1:${server.port}"

    public override fun before() {
        server = AppServer.start(0)
        ZangiConfigurationService.putString(ZangiHTTPServices.SERVER_BASE_URL, "$base/appServices", true)
        ZangiConfigurationService.putString(RegistrationService.SIGNALING_HOST, "127.0.0.1:${server.port}", true)
    }

    public override fun after() {
        // Robolectric leaves a test's activities open: the chat screen they hold goes with the test.
        ConversationManager.conversationScreenRef = null
        ConversationManager.currentConversation = null
        // So do the observers their screens added to the event bus (a later test's events would reach their
        // views), and the alert and the avatar menu shown last, which a later test would read as its own
        // (a menu left open takes no other).
        @Suppress("UNCHECKED_CAST")
        val observers = NotificationCenter::class.java.getDeclaredField("observers").apply { isAccessible = true }.get(NotificationCenter) as Map<Any, *>
        synchronized(observers) { observers.keys.filter { it is Activity || it is Fragment || it is View } }.forEach { NotificationCenter.removeObserver(it) }
        AlertDialogUtils.dismissCurrentDialog()
        ZChatAvatarMenuController.reset()
        // SHOW_SEEN as kept for seen receipts goes with the test's settings.
        MessagingService.ressetSeenOnBool()
        RegistrationService.stop()
        server.stop()
    }

    /** Registers this device through the app's one-tap registration client and keeps the account as its pages do; its number. */
    fun signInApp(): String {
        val device = Device(UUID.randomUUID().toString(), "robolectric", "15", "1.6.1", "4.7.4", "sdk 35", "", "en", "2")
        val account = ZangiHTTPServices.getInstance().requestRegister(device, "1", "US", null)!!.body!!
        ZangiConfigurationService.putString(USERNAME, account.number, true)
        ZangiConfigurationService.putString(PASSWORD, account.accessToken, true)
        ZangiConfigurationService.putBoolean("isPassedAllRegistrationPages", true, true)
        return account.number!!
    }

    /** Another user, played over HTTP: a one-tap account's number and token. */
    fun otherUser(): Pair<String, String> {
        val body = post("registerdummy", mapOf("deviceToken" to UUID.randomUUID().toString())).getAsJsonObject("body")
        return body.get("number").asString to body.get("accessToken").asString
    }

    /** Played over HTTP: owner makes the group "Hikers" of admin (its admin) and other, and writes "hello hikers" in it; its id. */
    fun hikers(owner: Pair<String, String>, admin: String, other: String): String {
        val group = post("roomcreate", signedIn(owner) + mapOf("name" to "Hikers", "members" to "$admin,$other")).get("body").asString
        post("roomchangerole", signedIn(owner) + mapOf("room" to group, "number" to admin, "role" to "ADMIN"))
        val hello = """{"msgId":"k1","msg":"hello hikers","type":0,"time":${System.currentTimeMillis()}}"""
        post("sendmsgclient", signedIn(owner) + mapOf("to" to group, "msgId" to "k1", "message" to hello))
        return group
    }

    /** The first event to reach user that matches, waited for (those before it are dropped). */
    fun heard(user: Pair<String, String>, match: (JsonObject) -> Boolean): JsonObject {
        var found: JsonObject? = null
        waitFor("an event for ${user.first}") { found = poll(user).map { it.asJsonObject }.firstOrNull(match); found != null }
        return found!!
    }

    /** Posts a v3 request (form) as the app's clients do; the JSON answer. */
    fun post(name: String, form: Map<String, String>): JsonObject = JsonParser.parseString(http("/appServices/v3/$name/li", form)).asJsonObject

    /** The events waiting for user, as the messaging connection gets them. */
    fun poll(user: Pair<String, String>): JsonArray =
        JsonParser.parseString(http("/signal", signedIn(user) + ("wait" to "5000"))).asJsonObject.getAsJsonArray("body")

    fun signedIn(user: Pair<String, String>) = mapOf("username" to user.first, "token" to user.second)

    /** The PIN the server "sent" to a number or (key "email") an address. */
    fun pin(key: String, id: String): String = http("/pin?$key=" + URLEncoder.encode(id, "UTF-8"), null)

    /** The text the server answers at path: a form posted, or a GET without one. */
    fun http(path: String, form: Map<String, String>?): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { out ->
                out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
            }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    companion object {
        const val USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
        const val PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b"

        /** An address where nothing listens. */
        @JvmStatic
        val nowhere: String get() = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort } + "/appServices"

        /**
         * Runs the main looper, 50 ms of its clock at a time, until condition holds: a background answer is
         * waited for however busy the machine is; fails when it hasn't come in a minute.
         */
        @JvmStatic
        fun waitFor(what: String, condition: () -> Boolean) {
            val end = System.nanoTime() + 60_000_000_000L
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (condition()) return
                Thread.sleep(25)
            }
            throw AssertionError("timed out waiting for $what")
        }

        /**
         * Answers the permission dialog activity started next, as its user: those allowed are granted, the others
         * refused; what it asked for. The answer comes back as the device's dialog gives it, so the activity may ask again.
         */
        @JvmStatic
        fun answerPermissions(activity: Activity, vararg allowed: String): List<String> {
            val dialog = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" } ?: throw AssertionError("no permission asked for")
            val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
            val asked = dialog.getStringArrayExtra(names)!!
            shadowOf(activity.application).grantPermissions(*allowed)
            shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(names, asked).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                asked.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()))
            return asked.toList()
        }
    }
}
