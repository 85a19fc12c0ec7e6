/*
 * Builds a preview bitmap of a PDF's first page, sized to frame, and draws it. loadBitmap first
 * looks in CacheManager under "PDF_" plus the message ID. On a miss it renders page 0 on the IO
 * dispatcher, then crops and scales it to frame with GroupMessagesLoader.roundPx and caches the
 * result. It always finishes by notifying the delegate on the main thread. onDraw draws whatever
 * bitmap holds at that moment, so bitmap is written by the background coroutine and read by
 * drawing code.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.graphics.Bitmap
import android.graphics.Canvas
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools.BitmapUtil
import com.zalrebex.project.screens.utils.GroupMessagesLoader
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileItemPreviewImage(var frame: CGRect) {
    var bitmap: Bitmap? = null
    lateinit var message: ZangiMessage
    /**
     * The loader is held weakly, so if it has been collected, the load-finished notification is
     * dropped.
     */
    var delegate: WeakReference<FileItemPreviewImageLoader>? = null

    fun loadBitmap(filePath: String, msgId: String) {
        // Each call launches a new coroutine on the Default dispatcher, and bitmap is overwritten
        // as soon as the cache lookup returns.
        CoroutineScope(Dispatchers.Default).launch {
            bitmap = getBitmapFromCache(msgId)
            if (bitmap == null) {
                try {
                    // Render the first PDF page off the main thread, then scale and cache it
                    val tileBitmap = withContext(Dispatchers.IO) {
                        BitmapUtil.getPdfPageAsBitmap(filePath, 0)
                    }
                    if (tileBitmap != null) {
                        // The frame's width and height are truncated to whole pixels for the
                        // target size.
                        bitmap = ZangiFileUtils.cropAndScaleBitmap(
                            tileBitmap,
                            this@FileItemPreviewImage.frame.width.toInt(),
                            this@FileItemPreviewImage.frame.height.toInt(),
                            GroupMessagesLoader.roundPx
                        )
                        CacheManager.addBitmap("PDF_$msgId", bitmap)
                    }
                } catch (exception: Exception) {
                    // If rendering or scaling fails, bitmap is left null and nothing is cached,
                    // but the delegate is still notified below.
                    bitmap = null
                    Log.e("UIUtils", "" + exception.message)
                }
            }
            // The delegate is notified on a cache hit, a fresh render, a null page and a failure
            // alike.
            withContext(Dispatchers.Main) {
                delegate?.get()?.onImageLoaded()
            }
        }
    }

    fun onDraw(canvas: Canvas) {
        // Nothing is drawn until a bitmap exists, and it is drawn unscaled at the frame's top-left
        // corner.
        bitmap?.let {
            canvas.drawBitmap(it, frame.minX, frame.minY, null)
        }
    }

    companion object {
        /**
         * This uses the same "PDF_" plus message ID key that loadBitmap writes, so callers can
         * check for a ready preview without loading.
         */
        fun getBitmapFromCache(msgId: String) = CacheManager.getBitmap("PDF_$msgId")
    }
}
