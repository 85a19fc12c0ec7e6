package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Patterns
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.asyncThread
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The preview of the first link in a message text: the page's title, description, canonical
 * address and picture (kept in PathManager.LINK_IMAGE_DIR as <msgId>.jpg), read from the page's
 * HTML (its og: meta tags, else its title).
 */
object UrlDetectManager {
    private const val TIMEOUT_MS = 10_000
    private const val MAX_PAGE = 256 * 1024

    /** Whether text holds a web address. */
    fun checkIsLinkOrNo(text: String?): Boolean = text != null && Patterns.WEB_URL.matcher(text).find()

    /** Reads the preview of text's first link in the background; completion hears it (isLink false when there is none). */
    fun detectAndGetUrl(context: Context, text: String, msgId: String?, force: Boolean, completion: (UrlDetectItem) -> Unit) {
        val matcher = Patterns.WEB_URL.matcher(text)
        if (!matcher.find()) {
            completion(UrlDetectItem(isLink = false, key = msgId))
            return
        }
        val url = matcher.group().let { if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it" }
        asyncThread {
            val item = UrlDetectItem(url = url, key = msgId)
            try {
                val page = read(url)
                item.title = meta(page, "og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(page)?.groupValues?.get(1)?.trim()
                item.desctiprion = meta(page, "og:description") ?: meta(page, "description")
                item.cannonicalUrl = meta(page, "og:url") ?: url
                item.isYoutubeVideoUrl = url.contains("youtube.com/watch") || url.contains("youtu.be/")
                item.isVideoUrl = item.isYoutubeVideoUrl || meta(page, "og:type")?.startsWith("video") == true
                item.image = meta(page, "og:image")?.let { picture(URL(URL(url), it).toString(), msgId) }
            } catch (e: IOException) {
                item.error = e.message ?: "unreachable"
            }
            completion(item)
        }
    }

    private fun read(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            httpsRedirect(connection)?.let { return read(it) }
            if (connection.responseCode !in 200..299) throw IOException("HTTP " + connection.responseCode)
            val bytes = connection.inputStream.use { input -> input.readNBytes(MAX_PAGE) }
            return String(bytes, Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    /** The https address that an http answer redirects to, or null. */
    private fun httpsRedirect(connection: HttpURLConnection): String? {
        if (connection.responseCode !in 300..399 || connection.url.protocol != "http") return null
        return connection.getHeaderField("Location")?.let { URL(connection.url, it) }?.takeIf { it.protocol == "https" }?.toString()
    }

    /** The content of the page's meta tag with property or name key. */
    private fun meta(page: String, key: String): String? =
        Regex("<meta[^>]+(?:property|name)=[\"']" + Regex.escape(key) + "[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(page)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

    private fun picture(url: String, msgId: String?): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            httpsRedirect(connection)?.let { return picture(it, msgId) }
            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) } ?: return null
            val file = File(PathManager.LINK_IMAGE_DIR + msgId + ".jpg")
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            return bitmap
        } finally {
            connection.disconnect()
        }
    }
}
