/*
 * Reacts to a still bitmap preview finishing its load in a GIF row. It shows the loading
 * animation, sizes the gif view and starts loading the animated GIF.
 * GifHorizonatalPreviewGifListener handles that second load and hides the loading view when it is
 * ready. Taps send the GIF to the current conversation only after that point. Long presses go to
 * the adapter's delegate.
 */
package com.zalrebex.project.screens.gifs

import android.graphics.Bitmap
import android.view.View
import android.widget.RelativeLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.ProjectUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GifHorizonatalPreviewBindListener(val holder: GifHorizonatalPreviewAdapter.ViewHolder, private val width: Int, private val adapter: GifHorizonatalPreviewAdapter):
    RequestListener<Bitmap> {
    /**
     * Returning false lets Glide still deliver the bitmap to its target.
     */
    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        holder.loadingView.visibility = View.VISIBLE
        holder.loadingView.playAnimation()
        holder.gifView.visibility = View.VISIBLE
        holder.simpleDraweeView.visibility = View.VISIBLE
        // The width is given in dp and converted here; the height is always 100dp.
        holder.gifView.layoutParams = RelativeLayout.LayoutParams(ProjectUtils.dpToPx(width), ProjectUtils.dpToPx(100))
        val gifListener: RequestListener<GifDrawable> = GifHorizonatalPreviewGifListener(holder)
        try {
            // The URL is chosen by the holder's position when the bitmap arrives. A failure is
            // only logged, so the loading animation keeps running.
            Glide.with(adapter.context!!).asGif().load(adapter.giphyResults[holder.adapterPosition].urlGif).listener(gifListener).into(holder.gifView)
        } catch (e: Exception) {
            Log.e(adapter.TAG, "Crash when scrolling gif")
            Log.e(adapter.TAG, e.localizedMessage)
        }

        // Sends the gif to the current conversation once it has finished loading.
        holder.gifView.setOnClickListener {
            // loadingView becomes GONE only in the GIF listener's success callback; until then
            // taps are ignored.
            if (holder.loadingView.visibility == View.GONE) {
                if (ConversationManager.currentConversation == null) return@setOnClickListener
                // Sending goes on only when checkNumberIsBlocked returns true for the
                // conversation's number.
                if (!adapter.checkNumberIsBlocked(ConversationManager.currentConversation!!.e164number)) return@setOnClickListener
                // The GIF is read on the UI thread at tap time, before the work is handed to the
                // executor.
                val gif = adapter.giphyResults[holder.adapterPosition]
                MainApplication.projectWrapperExecutor.execute {
                    ZangiMessagingService.getInstance().sendGif(
                        gif,
                        ConversationManager.currentConversation!!.conversationJid,
                        ConversationManager.currentConversation!!.isGroup,
						true,
						ConversationManager.mReplyMessage)
					// The reply target is cleared on the executor only after sendGif has been
					// called with it.
					ConversationManager.mReplyMessage = null
                }
            }
        }
        holder.gifView.setOnLongClickListener {
            adapter.delegate?.get()?.onGifLongPress(adapter.giphyResults!![holder.adapterPosition])
            // Returning true consumes the long press, so no click follows it.
            return@setOnLongClickListener true
        }
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
        // Returning false leaves failure handling to Glide; the views stay as they are.
        return false
    }

}
