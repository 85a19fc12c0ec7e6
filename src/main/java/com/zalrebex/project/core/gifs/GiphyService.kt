package com.zalrebex.project.core.gifs

import com.google.gson.JsonParser
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

/**
 * The GIF search service, reached beside the app's server (<base>/gifs/search?q=name answers
 * [{"id", "url"}] of the GIFs found by that name). Call off the main thread.
 */
object GiphyService {
    fun search(name: String): List<GiphyResult> {
        val answer = URL(ZangiHTTPServices.getInstance().getBaseUrl() + "/gifs/search?q=" + URLEncoder.encode(name, "UTF-8")).readText()
        return JsonParser.parseString(answer).asJsonArray.map { GiphyResult(it.asJsonObject["id"].asString, it.asJsonObject["url"].asString) }
    }

    /** The GIF's file on the device (Giphy.gifPath of its id), fetched when it is not kept yet. */
    @JvmStatic
    @Throws(IOException::class)
    fun download(gif: GiphyResult): File {
        val file = File(Giphy.gifPath(gif.id!!))
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            val part = File(file.path + ".part")
            try {
                URL(gif.urlGif).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                part.delete()
                throw e
            }
            if (!part.renameTo(file) && !file.exists()) {
                part.delete()
                throw IOException("Could not keep " + file.path)
            }
        }
        return file
    }
}
