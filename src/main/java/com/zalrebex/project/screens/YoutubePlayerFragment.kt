package com.zalrebex.project.screens

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment

/** The in-app YouTube player: the link's video played on its embed page in a WebView, over the chat. */
class YoutubePlayerFragment : DialogFragment() {

    /** Told when the player closes, and when the video's page can't be loaded. */
    interface YoutubePlayerDismissListener {
        fun disMiss()
        fun error()
    }

    var url: String? = null
    var listener: YoutubePlayerDismissListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        if (savedInstanceState != null) url = savedInstanceState.getString(KEY_URL)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_URL, url)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val player = WebView(requireContext())
        player.settings.javaScriptEnabled = true
        player.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    listener?.error()
                    dismiss()
                }
            }
        }
        // A watch link names the video in "v", a short youtu.be link in its path.
        val link = Uri.parse(url.orEmpty())
        player.loadUrl("https://www.youtube.com/embed/" + (link.getQueryParameter("v") ?: link.lastPathSegment) + "?autoplay=1")
        return player
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.disMiss()
    }

    companion object {
        const val TAG = "YoutubePlayerFragment"
        private const val KEY_URL = "url"
    }
}
