/*
 * Forwards voice play events to VoicePanelManager and passes data that is not a
 * MediaAutoPlayNextModel as null.
 */
package com.zalrebex.project

import com.zalrebex.project.voice.MediaAutoPlayNextModel
import com.zalrebex.project.voice.managers.VoicePanelManager

object VoicePlayObserver : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        VoicePanelManager.voicePlayFromObserver(data as? MediaAutoPlayNextModel)
    }
}
