package com.zalrebex.project.core.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.zalrebex.project.core.enums.FileExtensionType
import android.os.Environment
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import java.io.File
import java.io.IOException

/** File and bitmap helpers for the app's media. */
object ZangiFileUtils {
    private val SUPPORTED_IMAGE_TYPES = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    /** The kind of file an extension (fileType, with or without its dot) tells. */
    fun getFileExtensionType(fileType: String?): FileExtensionType = when (fileType?.lowercase()?.removePrefix(".")) {
        "mp3", "m4a", "aac", "wav", "ogg", "amr", "flac" -> FileExtensionType.AUDIO
        "mp4", "3gp", "mkv", "webm", "mov" -> FileExtensionType.VIDEO
        in SUPPORTED_IMAGE_TYPES -> FileExtensionType.IMAGE
        "pdf" -> FileExtensionType.PDF
        else -> FileExtensionType.OTHER
    }

    /** The text is digits only (and not empty). */
    fun isNumeric(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it.isDigit() }

    /** The bitmap scaled to cover width x height, centred and cut to it, with corners rounded by roundPx. */
    fun cropAndScaleBitmap(bitmap: Bitmap, width: Int, height: Int, roundPx: Float): Bitmap {
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), roundPx, roundPx, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val scale = maxOf(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())
        val left = (width - bitmap.width * scale) / 2
        val top = (height - bitmap.height * scale) / 2
        canvas.drawBitmap(bitmap, null, RectF(left, top, left + bitmap.width * scale, top + bitmap.height * scale), paint)
        return output
    }

    /** Width over height of the bitmap; null without one. */
    fun getAspectRatioFromBitmap(bitmap: Bitmap?): Float? = bitmap?.let { it.width.toFloat() / it.height }

    /** dp to pixels on this device. */
    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Copies source to target, replacing it. */
    @Throws(IOException::class)
    fun copyFile(source: File, target: File) {
        source.copyTo(target, overwrite = true)
    }

    /** The bitmap cut to a circle (the largest one centred in it), with a white ring borderWidth wide. */
    fun CircleBitmap(bitmap: Bitmap?, borderWidth: Int): Bitmap? {
        bitmap ?: return null
        val size = minOf(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, (size - bitmap.width) / 2f, (size - bitmap.height) / 2f, paint)
        if (borderWidth > 0) {
            val ring = Paint(Paint.ANTI_ALIAS_FLAG)
            ring.style = Paint.Style.STROKE
            ring.color = Color.WHITE
            ring.strokeWidth = borderWidth.toFloat()
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, ring)
        }
        return output
    }

    /** Whether the file's extension is an image type the app can show and crop. */
    fun isSupportedImageType(path: String?): Boolean =
        path != null && path.substringAfterLast('.', "").lowercase() in SUPPORTED_IMAGE_TYPES

    /** Makes the app's media folders; false when one can't be made (no storage). */
    fun checkFoldersExisting(): Boolean =
        listOf(PathManager.TEMP_DIR, PathManager.PROFILE_IMAGE_DIR, PathManager.INCOMING_DIR, PathManager.INCOMING_DIR_HIDDEN)
            .all { File(it).isDirectory || File(it).mkdirs() }

    /** Saving the message's file would take all the free space left on the device's shared storage. */
    fun memoryFullBySaveFile(message: ZangiMessage): Boolean {
        return File(message.filePath ?: return false).length() >= Environment.getExternalStorageDirectory().usableSpace
    }

    /** Copies the message's file into the device's pictures, under its own name. */
    fun saveFileInToGallery(ctx: Context?, message: ZangiMessage) {
        val source = message.filePath?.let { File(it) }?.takeIf { it.exists() } ?: return
        saveToSharedFolder(ctx ?: MainApplication.mainContext, source, Environment.DIRECTORY_PICTURES, message.isVideoMessage)
    }

    /**
     * Copies source, under its own name, into the device's shared folder (Environment's
     * DIRECTORY_PICTURES, _MUSIC or _DOWNLOADS; a video among the pictures is one of the device's
     * videos) through MediaStore, where the gallery, music and files apps find it; false when the
     * device refused it.
     */
    fun saveToSharedFolder(ctx: Context, source: File, folder: String, video: Boolean): Boolean {
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(source.extension.lowercase()) ?: "application/octet-stream"
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val target = File(Environment.getExternalStoragePublicDirectory(folder), source.name)
                try {
                    source.copyTo(target, overwrite = true)
                } catch (e: IOException) {
                    target.delete()
                    throw e
                }
                MediaScannerConnection.scanFile(ctx, arrayOf(target.path), arrayOf(mime), null)
                return true
            }
            val collection = when (folder) {
                Environment.DIRECTORY_PICTURES -> if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                Environment.DIRECTORY_MUSIC -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            val uri = ctx.contentResolver.insert(collection, values) ?: return false
            var copied = false
            try {
                copied = ctx.contentResolver.openOutputStream(uri)?.use { out -> source.inputStream().use { it.copyTo(out) } } != null
            } finally {
                if (!copied) ctx.contentResolver.delete(uri, null, null)
            }
            return copied
        } catch (e: IOException) {
            Log.e("ZangiFileUtils", "not saved: " + e.message)
        } catch (e: IllegalArgumentException) {
            Log.e("ZangiFileUtils", "not saved: " + e.message)
        }
        return false
    }
}
