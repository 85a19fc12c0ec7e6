package com.zalrebex.project.core.ZFramework

import android.media.MediaMetadataRetriever
import java.io.File

/** Questions about files on the device. */
object ZFileManager {
    fun fileExists(path: String?): Boolean = path != null && File(path).exists()

    /** The audio or video file's length in ms (0 when it can't be read). */
    fun getFileDuration(path: String?): Long {
        if (!fileExists(path)) return 0
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        } catch (e: RuntimeException) {
            0
        } finally {
            retriever.release()
        }
    }
}
