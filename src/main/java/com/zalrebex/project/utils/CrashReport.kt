/*
 * Collects crash data and posts it as a form-encoded report to the app's server.
 * startDetectCrashes installs a process-wide uncaught-exception handler that saves the failing
 * exception's stack, message and top-frame title in SharedPreferences, then passes control to the
 * earlier handler. A later call to sendCrashToServer reads that record on a new thread and sends
 * it with type crash. sendException sends a caught exception at once with type info and stores
 * nothing. Both paths build their parameters with createUrlMap and makeUrlParameters before
 * sendReport posts them.
 */
package com.zalrebex.project.utils

import android.annotation.SuppressLint
import android.os.Build
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.AudioRecordManager
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.services.impl.XTrustManager
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiStringUtils
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection

object CrashReport {

    /**
     * Used only as the first part of the checksum input in createUrlMap; it is never sent as a
     * parameter of its own.
     */
    val secretWord = "SECRET_WORD_PLACEHOLDER"

    /**
     * SharedPreferences file for the pending crash; the three keys after it are written by the
     * handler in startDetectCrashes and removed by removeCrash.
     */
    private val reportKey = "crash_reports"
    private val stackKey = "last_crash_stack"
    private val messageKey = "last_crash_message"
    private val titleKey = "last_crash_title"

    private fun createUrlMap(type: CrashReportType, title: String, msg: String, stack: String): Map<String, String> {
        val devName = getDeviceName()
        val osVerison = MainApplication.sharedInstance.osVersion()
        val appVersion = getAppVersion()

        val param: MutableMap<String, String> = HashMap()
        param["type"] = type.value
        param["app_version"] = appVersion
        param["os_version"] = osVerison
        param["title"] = title
        param["desc"] = "Chatly"
        param["msg"] = msg
        param["username"] = AppUserManager.userNumber ?: "-1"
        param["dev_name"] = devName
        param["stack"] = stack
        if (DeviceManager.isHuawei()) {
            param["platform"] = "7"
        } else {
            param["platform"] = "2"
        }
        // The checksum input is secretWord, the fixed separator "li", title, the fixed
        // description, message, app version and OS version, in that order; type, username, device
        // name, platform and stack are not part of it.
        param["cs"] = ZangiStringUtils.getMD5(this.secretWord + "li" + title + "Chatly" + msg + appVersion + osVerison)

        return param
    }

    private fun getAppVersion(): String {
        val pInfo = MainApplication.sharedInstance.packageManager.getPackageInfo(MainApplication.sharedInstance.packageName, 0)
        // API 28 and up provide longVersionCode; older releases only have the int versionCode,
        // widened to Long so both paths give the same decimal string.
        val longV = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode
        else pInfo.versionCode.toLong()
        val vc = longV.toString()
        return vc
    }

    private fun getDeviceName(): String {
        return Build.MANUFACTURER + " " + Build.DEVICE
    }

    private fun makeUrlParameters(param: Map<String, String>): String {
        var url = ""
        // Each pair becomes key=value followed by '&', and the last '&' is cut off. For example,
        // type "1" and title "a b" give "type=1&title=a+b", in whatever order the HashMap yields.
        // An empty map gives an empty string. Keys are not encoded.
        for ((key, value) in param) {
            url += "$key=" + URLEncoder.encode(value.toString()) + "&"
        }
        if (url.length > 0) {
            url = url.substring(0, url.length - 1)
        }
        url.replace("+", "")
        return url
    }

    @SuppressLint("CommitPrefEdits")
    private fun removeCrash() {
        // Mode 0 is the private mode; each key is removed with its own synchronous commit, and the
        // preference file itself stays in place.
        val settings = MainApplication.sharedInstance.getSharedPreferences(reportKey, 0)
        settings.edit().remove(titleKey).commit()
        settings.edit().remove(messageKey).commit()
        settings.edit().remove(stackKey).commit()
    }

    /**
     * Blocking network I/O, called only from worker threads. For a crash report the stored crash
     * is cleared on HTTP 200 and when the request throws; any other status leaves it for the next call.
     */
    private fun sendReport(urlParameters: String) {
        var httpCon: HttpURLConnection? = null
        try {
            // The app's server (the SERVER_BASE_URL setting, else its configured address) takes the report.
            val url = URL(ZangiHTTPServices.getInstance().getBaseUrl() + "/v4/crash/report/")
            httpCon = url.openConnection() as HttpURLConnection

            httpCon.requestMethod = "POST"
            httpCon.connectTimeout = 10000
            httpCon.readTimeout = 10000
            httpCon.doOutput = true
            httpCon.instanceFollowRedirects = false
            httpCon.requestMethod = "POST"
            httpCon.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15"
            )
            httpCon.setRequestProperty(
                "Accept",
                "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5"
            )
            httpCon.setRequestProperty("Accept-Charset", "utf-8")
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            (httpCon as? HttpsURLConnection)?.setSSLSocketFactory(XTrustManager.getFactory())

            // Content-Length counts UTF-8 bytes, not characters, so a title or stack with
            // multibyte text is declared with its true length.
            val out = urlParameters.toByteArray(Charset.forName("UTF-8"))
            val postData = out
            val postDataLength = postData.size.toString()
            httpCon.setRequestProperty("Content-Length", postDataLength)
            httpCon.getOutputStream().use {
                it.write(postData)
                it.flush()
            }

            // The response body is read to the end but never used; only the status code decides
            // whether the stored crash is removed.
            val buffer = ByteArray(16384)
            val outStream = ByteArrayOutputStream()
            while (true) {
                val readed = httpCon.getInputStream().read(buffer, 0, buffer.size)
                if (readed == -1) {
                    break
                }
                outStream.write(buffer, 0, readed)
            }
            outStream.flush()
            if (httpCon.responseCode == 200 && isCrashReport(urlParameters)) {
                removeCrash()
            }
        } catch (e: Exception) {
            Log.e("CrashReport", "Error sending crash report: " + e.message)
            if (isCrashReport(urlParameters)) {
                removeCrash()
            }
        } finally {
            httpCon?.disconnect()
        }
    }

    private fun isCrashReport(urlParameters: String): Boolean {
        // Wrapping the string in '&' lets the first and last pair match like the middle ones. For
        // example, "type=1&title=x" becomes "&type=1&title=x&" and matches, while "type=3" does
        // not. URLEncoder turns '&' inside values into %26, so a title or stack cannot produce the
        // match.
        return ("&$urlParameters&").contains("&type=" + URLEncoder.encode(CrashReportType.crash.value) + "&")
    }

    fun sendCrashToServer() {
        // Runs on a fresh thread because sendReport blocks. With no stored crash it returns
        // without any request, and any error is only logged.
        val t = Thread(Runnable {
            try {
                val settings = MainApplication.sharedInstance.getSharedPreferences(reportKey, 0)
                var stackStr: String? = settings.getString(stackKey, null)
                var msgStr: String? = settings.getString(messageKey, null)
                var titleStr: String? = settings.getString(titleKey, null)
                if (stackStr == null && msgStr == null && titleStr == null) {
                    return@Runnable
                }
                // A missing field is sent as an empty string, so a partly written record is still
                // reported.
                if (titleStr == null) {
                    titleStr = ""
                }
                if (msgStr == null) {
                    msgStr = ""
                }
                if (stackStr == null) {
                    stackStr = ""
                }
                sendReport(makeUrlParameters(createUrlMap(CrashReportType.crash, titleStr, msgStr, stackStr)))
            } catch (e: Exception) {
                Log.e("", e.localizedMessage)
            }
        })
        t.start()
    }

    fun sendException(ex: Exception) {
        // Reports a caught exception on a fresh thread with type info. The title is built from the
        // top frame's class, method and line. Nothing is stored, so a failed send is not retried.
        val t = Thread(Runnable {
            try {
                var title = ""
                if (ex.stackTrace.isNotEmpty()) {
                    val e = ex.stackTrace[0]
                    title = e.className + " " + e.methodName + " " + e.lineNumber
                }
                val stack = ex.stackTraceToString()
                var msg = ex.message
                if (msg == null) {
                    msg = ""
                }

                sendReport(makeUrlParameters(createUrlMap(CrashReportType.info, title, msg, stack)))
            } catch (e: Exception) {
                Log.e("", e.localizedMessage)
            }
        })
        t.start()
    }

    fun startDetectCrashes() {
        // Captured before the new handler is set, so each crash still reaches the earlier handler
        // afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Saves the crash so it can be reported later, then hands it on to the previous handler
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            Log.e("", "\n!!!!!!!!!!Crash!!!!!!!!!\n")
            var stack = ex.stackTraceToString()
            var title = ""
            val settings = MainApplication.sharedInstance.getSharedPreferences(reportKey, 0)
            // commit writes synchronously, so the record is saved before the previous handler may
            // end the process.
            settings.edit().putString(stackKey, stack).commit()
            // A null message is stored as null, which SharedPreferences treats as removing the
            // key; sendCrashToServer then sends an empty message.
            settings.edit().putString(messageKey, ex.message).commit()
            if (ex.stackTrace.isNotEmpty()) {
                val e = ex.stackTrace[0]
                title = e.className + " " + e.methodName + " " + e.lineNumber
                settings.edit().putString(titleKey, title).commit()
            }
            Log.e("", ex.toString())
            Log.e("", ex.message)
            for (e in ex.stackTrace) {
                Log.e("", e.className + " " + e.methodName + " " + e.lineNumber + "\n")
            }

            AudioRecordManager.releaseAudioTracks()
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CRASH, null)
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex)
            }
        }
    }
}
