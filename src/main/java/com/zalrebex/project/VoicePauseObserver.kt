/*
 * Forwards voice pause events to VoicePanelManager. Data that is null or not a
 * MediaAutoPlayNextModel makes the cast throw.
 */
package com.zalrebex.project

import com.zalrebex.project.voice.MediaAutoPlayNextModel
import com.zalrebex.project.voice.managers.VoicePanelManager

object VoicePauseObserver : (Any?) -> Unit {
    override fun invoke(data: Any?) = VoicePanelManager.voicePauseFromObserver(data as MediaAutoPlayNextModel)
}
