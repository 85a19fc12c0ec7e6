package com.zalrebex.project.voice.animations

import android.provider.Settings
import com.zalrebex.project.MainApplication
import com.zalrebex.project.voice.managers.VoiceManager

/** What the recorder's animations share. */
object VoiceAnimations {
    /** False when the system's animations are off (animator duration scale 0): views jump to their ends. */
    val canAnimateViews: Boolean
        get() = Settings.Global.getFloat(MainApplication.mainContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    /** Plays the recorder's trash toggle (its Lottie) from its start. */
    fun startToggleAnimation() {
        VoiceManager.uiDelegate?.get()?.toggleTrashView?.play()
    }
}
