package com.zalrebex.project.call

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.zalrebex.project.R

/** Helpers behind the call and copy actions of the app's menus. */
object CallHelper {

    /** Puts text on the clipboard under label and tells the user it was copied. */
    @JvmStatic
    fun CopyToClipboard(activity: Activity?, label: String, text: String?) {
        val context = activity ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text ?: ""))
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
    }
}
