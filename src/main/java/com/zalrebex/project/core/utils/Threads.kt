package com.zalrebex.project.core.utils

import android.os.Looper
import com.zalrebex.project.MainApplication

/** Runs block on the main thread: at once when already there, else posted to it. */
fun mainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        MainApplication.mainHandler.post(block)
    }
}

/** Runs block on the executor for network requests. */
fun asyncThread(block: () -> Unit) {
    MainApplication.requestServiceExecutor.execute(block)
}

/** Runs block on the app's ordered background executor. */
fun asyncThreadNormal(block: () -> Unit) {
    MainApplication.mainExecutor2.execute(block)
}

/** Runs block on the shared pool for independent background work. */
fun onGlobalThread(block: () -> Unit) {
    MainApplication.globalExecutor.execute(block)
}
