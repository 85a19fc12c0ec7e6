package com.zalrebex.project.screens.settings.more.settings

import android.os.AsyncTask
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Tells the app's server whether the user wants a notice when a contact joins (JOIN_PUSH). If the
 * server can't be reached, the screen that started it says so; the setting stays stored on the
 * device either way.
 */
@Suppress("DEPRECATION")
class JoinPushTask(private val isNotify: Boolean, fragment: Fragment) : AsyncTask<Void, Void, ServiceResult<String>?>() {
    private val fragment = WeakReference(fragment)

    override fun doInBackground(vararg params: Void?): ServiceResult<String>? {
        return try {
            ZangiHTTPServices.getInstance().setUserSettings(Constants.JOIN_PUSH, isNotify.toString(), false)
        } catch (e: IOException) {
            Log.i(TAG, "join push not sent: " + e.message)
            null
        }
    }

    override fun onPostExecute(result: ServiceResult<String>?) {
        val context = fragment.get()?.context ?: return
        if (result == null || !result.isOk) {
            Toast.makeText(context, R.string.not_connected, Toast.LENGTH_SHORT).show()
        }
    }

    private companion object {
        const val TAG = "JoinPushTask"
    }
}
