/*
 * Handles the animated GIF load started by the bitmap listener. On success it stops and hides the
 * loading animation and the still preview, leaving the GIF visible. That GONE loading view is the
 * state that lets taps send. On failure nothing changes.
 */
package com.zalrebex.project.screens.gifs

import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GifHorizonatalPreviewGifListener(val holder: GifHorizonatalPreviewAdapter.ViewHolder):
    RequestListener<GifDrawable> {
    override fun onResourceReady(
        resource: GifDrawable,
        model: Any,
        target: Target<GifDrawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        holder.loadingView.visibility = View.GONE
        holder.loadingView.cancelAnimation()
        holder.simpleDraweeView.visibility = View.GONE
        holder.gifView.visibility = View.VISIBLE
        // Returning false lets Glide set the drawable into gifView.
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<GifDrawable>,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }

}
