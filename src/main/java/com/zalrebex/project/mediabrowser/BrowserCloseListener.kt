package com.zalrebex.project.mediabrowser

/** The chat under the image browser: it shows a message in its list or forwards messages. */
interface BrowserCloseListener {
    fun showInChat(msgId: Long)
    fun openForwardMessageFragment(ids: List<String>)
}
