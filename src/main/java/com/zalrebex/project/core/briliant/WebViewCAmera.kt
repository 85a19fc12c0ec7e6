/*
 * Opens the page named by the intent's "url" extra in a WebView under the toolbar, with the
 * "title" extra as the screen title and with JavaScript and DOM storage turned on. When the page
 * asks for a file, the chrome client keeps the page's callback and starts a system chooser.
 * onActivityResult then passes the picked URIs back to that callback, or null when nothing was
 * picked, and drops the callback. Only one pending callback is kept at a time. The toolbar's up
 * button closes the activity.
 */
package com.zalrebex.project.core.briliant

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.R
import com.zalrebex.project.screens.setContentUnderToolbar

/**
 * Shows a page of the operator's web services ("url", under the "title"). Its forms may ask for a
 * photo or a file (for example a document): the system's picker or camera gives it.
 */
class WebViewCAmera : AppCompatActivity() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this).apply { id = R.id.web_view }
        webView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        setContentUnderToolbar(webView)
        title = intent.getStringExtra("title")

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                // An earlier request that is still open gets null before its callback is replaced,
                // so it is never left without an answer.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                // If the WebView gives no params, the chooser offers content of any type.
                val chooser = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                startActivityForResult(Intent.createChooser(chooser, params?.title), FILE_CHOOSER_REQUEST)
                // Returning true tells the WebView that this request is handled and its callback
                // will be answered later.
                return true
            }
        }
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            filePathCallback = null
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private companion object {
        const val FILE_CHOOSER_REQUEST = 4101
    }
}
