package com.zalrebex.project.screens.gifs

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference

/** Told of a long press on a GIF of the strip. */
interface GifHorizonatalPreviewAdapterDelegate {
    fun onGifLongPress(result: GiphyResult)
}

/**
 * The GIF panel's strip of search results: each shows its still frame, then the playing GIF behind a loader
 * (GifHorizonatalPreviewBindListener); a tap sends it to the current chat.
 */
class GifHorizonatalPreviewAdapter(var context: Context?) : RecyclerView.Adapter<GifHorizonatalPreviewAdapter.ViewHolder>() {
    val TAG = "GifPreviewAdapter"
    var giphyResults = ArrayList<GiphyResult>()
    var delegate: WeakReference<GifHorizonatalPreviewAdapterDelegate>? = null

    class ViewHolder(layout: RelativeLayout) : RecyclerView.ViewHolder(layout) {
        val simpleDraweeView = ImageView(layout.context)
        val gifView = ImageView(layout.context)
        val loadingView = LottieAnimationView(layout.context)

        init {
            listOf(simpleDraweeView, gifView, loadingView).forEach {
                layout.addView(it, RelativeLayout.LayoutParams(ProjectUtils.dpToPx(CELL), ProjectUtils.dpToPx(CELL)))
            }
        }
    }

    /** GIFs go to any chat: the device keeps no list of blocked numbers to hold them back. */
    fun checkNumberIsBlocked(number: String?): Boolean = true

    override fun getItemCount() = giphyResults.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = RelativeLayout(parent.context)
        layout.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = ProjectUtils.dpToPx(4)
        }
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.itemView).asBitmap().load(giphyResults[position].urlGif)
            .listener(GifHorizonatalPreviewBindListener(holder, CELL, this)).into(holder.simpleDraweeView)
    }

    companion object {
        /** A GIF's width and height in the strip, in dp. */
        const val CELL = 100
    }
}
