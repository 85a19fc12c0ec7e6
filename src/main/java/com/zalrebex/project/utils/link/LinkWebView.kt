package com.zalrebex.project.utils.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.BaseScreen

/** A web link of a message, opened in the app: the page at url, with the message it came from. */
class LinkWebView : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(inflater.context)
        webView.webViewClient = WebViewClient()
        activity?.title = url
        url?.let { webView.loadUrl(it) }
        return webView
    }

    companion object {
        /** The message whose link is opened next. */
        var message: ZangiMessage? = null

        /** The link opened next. */
        var url: String? = null
    }
}
