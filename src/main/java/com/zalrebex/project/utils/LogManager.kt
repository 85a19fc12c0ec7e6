package com.zalrebex.project.utils

import android.content.Context
import android.widget.Toast
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.mainThread
import java.io.File
import java.io.IOException

/** Sends the app's log of today to the log store, through the messaging service. */
object LogManager {

    /** A copy of today's log goes out as a file message; view shows it under way and the outcome. */
    fun sendLogs(context: Context, view: ILogView) {
        view.onLogSendStarted()
        MainApplication.requestServiceExecutor.execute {
            val handedOn = try {
                val copy = File(Log.getTodayLogName("tmp"))
                ZangiFileUtils.copyFile(File(Log.getTodayLogName()), copy)
                val message = ZangiMessagingService.generateAmazonLogMessage(copy.absolutePath, copy.name, "", false, "")
                ZangiMessagingService.getInstance().sendDocumentFile(message, null)
                true
            } catch (e: IOException) {
                false
            }
            mainThread {
                view.onLogSendFinished(handedOn)
                if (!handedOn) {
                    Toast.makeText(context, R.string.log_not_sent, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
