/*
 * Plays a one-shot vibration of a given length in milliseconds at the device's default strength.
 */
package com.zalrebex.project.core.managers

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.zalrebex.project.MainApplication

/** A short vibration that answers a long press. */
object ImpactFeedbackGeneratorManager {
    fun playByDuration(duration: Long) {
        // With no vibrator service or no vibrator hardware, nothing happens.
        val vibrator = MainApplication.mainContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
