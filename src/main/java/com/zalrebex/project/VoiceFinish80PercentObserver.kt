/*
 * Forwards voiceFinish80Percent event data to VoicePanelManager, passing non-String data as null.
 */
package com.zalrebex.project

import com.zalrebex.project.voice.managers.VoicePanelManager

object VoiceFinish80PercentObserver : (Any?) -> Unit {
    override fun invoke(data: Any?) = VoicePanelManager.voiceFinish80PercentFromObserver(data as? String)
}
