/*
 * Decides whether the top voice panel is shown or hidden, given the view of the playing item,
 * which may be null. Checks run in order and the first match wins.
 */
package com.zalrebex.project.screens.sms

import android.view.View

import com.zalrebex.project.core.isShow
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.VoicePanelManager

internal fun ConversationView.showVoicePanelForCurrentItem(currentItem: View?) {
    // Playback belongs to another conversation, so the panel is offered whatever the item is.
    if (MediaAutoPlayNextManager.currentConversationJid != ConversationManager.currentJid) {
        VoicePanelManager.showVoicePanelIfNeeded(
            MediaAutoPlayNextManager.message,
            VoiceItem.PLAY_TAG,
        )
        return
    }

    // No item view while audio still plays: show the panel.
    if (currentItem == null && MediaAutoPlayNextManager.isPlaying()) {
        VoicePanelManager.showVoicePanelIfNeeded(
            MediaAutoPlayNextManager.message,
            VoiceItem.PLAY_TAG,
        )
        return
    }

    // The item view is present and isShow is true, so the panel is hidden.
    if (currentItem != null && currentItem.isShow()) {
        VoicePanelManager.hideVoicePanel(MediaAutoPlayNextManager.message, true)
        return
    }

    // Nothing to hide while playback is not paused.
    if (!MediaAutoPlayNextManager.isPause()) {
        return
    }

    if (VoicePanelManager.voiceItemTopPanel != null) {
        val button = VoicePanelManager.voiceItemTopPanel?.mPlayMediaButton
        // While paused, an existing panel stays only if its button is tagged PLAY_TAG.
        if (button == null || button.getTagInt() != VoiceItem.PLAY_TAG) {
            VoicePanelManager.hideVoicePanel(MediaAutoPlayNextManager.message)
            return
        }
        return
    }

    // Paused with no top panel instance: hide.
    VoicePanelManager.hideVoicePanel(MediaAutoPlayNextManager.message)
}
