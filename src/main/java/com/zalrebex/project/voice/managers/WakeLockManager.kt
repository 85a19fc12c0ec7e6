/*
 * turnOnWakeLock keeps the CPU running, while the screen may still go off, for at most ten minutes
 * (10 × 60 × 1000 = 600,000 ms), after which the lock lapses by itself; release ends it sooner.
 */
package com.zalrebex.project.voice.managers

import android.content.Context
import android.os.PowerManager
import com.zalrebex.project.MainApplication

/** Keeps the device awake while a voice message plays. */
object WakeLockManager {
    private var wakeLock: PowerManager.WakeLock? = null

    fun turnOnWakeLock() {
        // A lock that is still held is kept as it is, so calling again does not stack a second
        // lock.
        if (wakeLock?.isHeld == true) return
        val power = MainApplication.mainContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalrebex:voice").apply { acquire(10 * 60 * 1000L) }
    }

    fun release() {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }
}
