/*
 * Forwards voice panel close events to VoicePanelManager and turns data that is not a
 * MediaAutoPlayNextModel into null.
 */
package com.zalrebex.project

import com.zalrebex.project.voice.MediaAutoPlayNextModel
import com.zalrebex.project.voice.managers.VoicePanelManager

object VoicePanelCloseObserver : (Any?) -> Unit {
    override fun invoke(data: Any?) = VoicePanelManager.voicePanelCloseFromObserver(data as? MediaAutoPlayNextModel)
}
