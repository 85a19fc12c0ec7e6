package com.zalrebex.project.mediabrowser.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.ZangiMessage

/** The image browser's pages: one picture of the chat each, fitted to the screen. */
class ApplicationGalleryBrowserAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var messages: List<ZangiMessage> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var currentPosition = 0

    val currentMessage: ZangiMessage?
        get() = messages.getOrNull(currentPosition)

    /** The GIF on the current page as the GIF search gave it (its id and address), for saving it. */
    val currentGiphyResult: GiphyResult?
        get() = currentMessage?.takeIf { it.isValidGif }?.let { GiphyResult(it.extra, it.msg) }

    /** The playing video's length; the pages show pictures only, so none plays. */
    var currentVideoDuration = 0L

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val image = ImageView(parent.context)
        image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        return object : RecyclerView.ViewHolder(image) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as ImageView).setImageBitmap(bitmap(messages[position]))
    }

    companion object {
        private const val MAX_SIDE = 2048

        /** The message's picture, scaled down by powers of two until no side is over MAX_SIDE. */
        fun bitmap(message: ZangiMessage?): Bitmap? {
            val path = message?.filePath ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
            return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
}
