package com.zalrebex.project.core.services.impl

import android.content.Context
import com.google.gson.JsonParser
import java.io.File

/** The stickers on the device: a sticker message's msgInfo names its pack (bucket) and sticker. */
class ZangiStickerServiceImpl private constructor() {

    /** A sticker of a pack. */
    class StickerMarketData(private val bucket: String, private val sticker: String) {
        fun getBuckName(): String = bucket

        /** The sticker's file name, with its extension when asked. */
        fun getStickName(withExtension: Boolean): String = "${bucket}_$sticker" + if (withExtension) ".png" else ""
    }

    /** The sticker msgInfo ({"bucket":"2001","sticker":"7"}) names, or null. */
    fun getStickerDataFromInfo(msgInfo: String?): StickerMarketData? = try {
        val json = JsonParser.parseString(msgInfo ?: "").asJsonObject
        StickerMarketData(json.get("bucket").asString, json.get("sticker").asString)
    } catch (e: RuntimeException) {
        null
    }

    /** Where the sticker's file is kept, in its pack's folder (it may not be there). */
    fun searchSingleSticker(name: String, context: Context?): File = File(PathManager.STICKERS_DIR + name.substringBefore('_') + "/" + name)

    companion object {
        private val instance = ZangiStickerServiceImpl()

        @JvmStatic
        fun getInstance(): ZangiStickerServiceImpl = instance
    }
}
