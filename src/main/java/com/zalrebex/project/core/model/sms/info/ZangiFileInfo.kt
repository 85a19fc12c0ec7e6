package com.zalrebex.project.core.model.sms.info

import com.google.gson.Gson
import com.google.gson.JsonParseException

/** Name, extension and size of a sent file, as a file message's msgInfo JSON gives them. */
class ZangiFileInfo(
    var fileName: String? = null,
    var fileType: String? = null,
    var fileSize: Long = 0
) {
    companion object {
        /** The file info in json, or null when json is empty or not such an object. */
        @JvmStatic
        fun fromJson(json: String?): ZangiFileInfo? {
            if (json.isNullOrEmpty()) return null
            return try {
                Gson().fromJson(json, ZangiFileInfo::class.java)
            } catch (e: JsonParseException) {
                null
            } catch (e: IllegalStateException) {
                null
            }
        }
    }
}
