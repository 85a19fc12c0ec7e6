package com.zalrebex.project.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.interfaces.DeleteAccountCallBack
import com.zalrebex.project.managers.LoginManager
import java.io.IOException
import java.text.DecimalFormatSymbols
import kotlin.math.roundToInt

/** Small helpers the screens share: sizes, numbers in the app's language, search highlights. */
object ProjectUtils {

    private val context: Context
        get() = MainApplication.mainContext

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * context.resources.displayMetrics.density

    /** The size of the display's app area in pixels. */
    @JvmStatic
    fun getDisplaySize(): Point {
        val metrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /** The whole screen in pixels, system bars included: [width, height]. */
    @JvmStatic
    fun getRealSize(context: Context): IntArray {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getRealSize(size)
        return intArrayOf(size.x, size.y)
    }

    /** The text with its digits written in the digits of the app's language; null stays null. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : String?> localeFormatNumber(number: T): T {
        number ?: return number
        val zero = DecimalFormatSymbols.getInstance(context.resources.configuration.locales[0]).zeroDigit
        val result = StringBuilder(number.length)
        for (c in number) {
            result.append(if (c in '0'..'9') zero + (c - '0') else c)
        }
        return result.toString() as T
    }

    /** True for a text made of digits only. */
    @JvmStatic
    fun isNumeric(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it.isDigit() }

    /** "+" and the number of a jid such as "37400000000@domain". */
    @JvmStatic
    fun getPlusNumberFromJid(jid: String?): String? {
        jid ?: return null
        val number = jid.substringBefore('@')
        return if (number.startsWith("+")) number else "+$number"
    }

    /** The image at a file path or a content or file URI; null when it can't be read. */
    @JvmStatic
    fun getBitmap(uri: String?): Bitmap? {
        if (uri.isNullOrEmpty()) return null
        return try {
            if (uri.startsWith("content:") || uri.startsWith("file:")) {
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
            } else {
                BitmapFactory.decodeFile(uri)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The text with every match of the search key, in any case, coloured; the text's own spans stay.
     * Null when there is no text.
     */
    @JvmStatic
    fun highlightText(text: CharSequence?, searchKey: String?): Spannable? {
        text ?: return null
        val result = SpannableString(text)
        if (TextUtils.isEmpty(searchKey)) return result
        val key = searchKey!!
        val source = text.toString()
        val color = ContextCompat.getColor(context, R.color.search_highlight_color)
        var start = source.indexOf(key, 0, ignoreCase = true)
        while (start >= 0) {
            result.setSpan(ForegroundColorSpan(color), start, start + key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = source.indexOf(key, start + key.length, ignoreCase = true)
        }
        return result
    }

    /** Shows the text in the view with the search key highlighted. */
    @JvmStatic
    fun highlightText(textView: TextView, text: CharSequence?, searchKey: String?, type: TextView.BufferType) {
        textView.setText(highlightText(text, searchKey) ?: "", type)
    }

    /**
     * Deletes the user's data from the device: chats, call history, cached images and logs. With
     * deleteAccount the account is first deleted on the server; if that fails, nothing is deleted
     * and the user is told. Then the callback runs and the user is signed out.
     */
    @JvmStatic
    fun deleteUserData(activity: Activity?, deleteAccount: Boolean, callback: DeleteAccountCallBack) {
        MainApplication.requestServiceExecutor.execute {
            if (deleteAccount) {
                val deleted = try {
                    ZangiHTTPServices.getInstance().deleteUser(false).isOk
                } catch (e: IOException) {
                    false
                }
                if (!deleted) {
                    mainThread { Toast.makeText(context, R.string.not_connected, Toast.LENGTH_SHORT).show() }
                    return@execute
                }
            }
            StorageService.removeAllConversations()
            StorageService.removeAllRecents()
            CacheManager.removeAllCache()
            Log.deleteAllLogsFile()
            mainThread {
                callback.onDeleteAccount()
                activity?.let { LoginManager.afterLogout(it) }
            }
        }
    }
}
