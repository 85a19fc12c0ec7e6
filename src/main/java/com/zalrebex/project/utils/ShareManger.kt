package com.zalrebex.project.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.mediabrowser.ImageBrowserManager

/** Sharing through the system's share sheet. */
object ShareManger {

    /**
     * Shares the text followed by the number as plain text; completion runs once the share sheet
     * has been started.
     */
    fun sharePrivateNumber(text: String, number: String, context: Context, completion: () -> Unit) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$text $number")
        }
        val chooser = Intent.createChooser(send, context.getString(R.string.share_via))
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
        completion()
    }

    /** Shares the message's text through the share sheet; a picture's, video's, voice's or file's file as the image browser does. */
    fun share(message: ZangiMessage, context: Context) {
        if (message.isFileMessage) return ImageBrowserManager.shareFromPhotoBrowser(context as? Activity, context, message)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message.msg)
        }
        val chooser = Intent.createChooser(send, context.getString(R.string.share_via))
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
