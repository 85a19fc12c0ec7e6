package com.zalrebex.project.screens.imageEdit.photoediting.photoeditortools

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** Pictures made from files. */
object BitmapUtil {

    /** The PDF file's page (from 0) drawn on white at its own size, or null when it has no such page. */
    fun getPdfPageAsBitmap(filePath: String, page: Int): Bitmap? {
        ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (page !in 0 until renderer.pageCount) return null
                renderer.openPage(page).use {
                    val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    return bitmap
                }
            }
        }
    }
}
