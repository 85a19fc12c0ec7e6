package com.zalrebex.project.core.managers

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread

/** Watches the phone's own calls while an app call is on: taking a phone call ends the app call. */
object ZTelephonyManager {
    private var listener: PhoneStateListener? = null

    private val telephonyManager: TelephonyManager
        get() = MainApplication.mainContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /** Starts watching, on the main thread (a listener takes the looper of the thread it is made on). */
    fun listenNativeCalls() = mainThread { listen() }

    @Synchronized
    @Suppress("DEPRECATION")
    private fun listen() {
        if (listener != null) return
        val callListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    AVSession.getCurrentAvSession()?.hangUpCall()
                }
            }
        }
        try {
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE)
            listener = callListener
        } catch (e: SecurityException) {
            Log.e("ZTelephonyManager", "the phone's calls can't be watched: " + e.message)
        }
    }

    @Synchronized
    @Suppress("DEPRECATION")
    fun stopListenNativeCalls() {
        listener?.let { telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE) }
        listener = null
    }
}
