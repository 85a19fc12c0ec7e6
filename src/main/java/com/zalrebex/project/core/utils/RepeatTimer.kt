package com.zalrebex.project.core.utils

import android.os.Handler
import android.os.Looper

/** Hears each object of a RepeatTimer when its time is up. */
interface RepeatTimerDelegate {
    fun onFinish(obj: RepeatTimerObject)
}

/** An object a RepeatTimer holds, until its time is up. */
class RepeatTimerObject(val obj: Any)

/**
 * Holds each object added for responseTimeOutTime seconds, then lets it go and tells the delegate,
 * on the main thread.
 */
class RepeatTimer(private val delegate: RepeatTimerDelegate) {
    var responseTimeOutTime = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val held = ArrayList<RepeatTimerObject>()

    /** The objects held now, oldest first. */
    val repeatObjects: List<Any>
        get() = synchronized(held) { held.map { it.obj } }

    val size: Int
        get() = synchronized(held) { held.size }

    fun addObject(obj: Any) {
        val timed = RepeatTimerObject(obj)
        synchronized(held) { held.add(timed) }
        handler.postDelayed({
            if (synchronized(held) { held.remove(timed) }) delegate.onFinish(timed)
        }, responseTimeOutTime * 1000)
    }

    /** Lets every object go, telling no one. */
    fun resset() {
        synchronized(held) { held.clear() }
        handler.removeCallbacksAndMessages(null)
    }
}
