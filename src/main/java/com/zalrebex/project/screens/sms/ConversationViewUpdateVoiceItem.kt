/*
 * Chooses which conversation rows to redraw after a voice playback event. Only a
 * ConversationItemView whose isShow is true triggers a redraw. The when takes the first matching
 * branch, so the third case runs only if the time changed and isOnPlay is false.
 */
package com.zalrebex.project.screens.sms

import android.view.View

import com.zalrebex.project.core.isShow
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.screens.sms.ConversationView.Companion.TAG

internal fun ConversationView.updateVoiceItemAfterPlayback(
    currentItem: View?,
    isOnPlay: Boolean,
    currentItemPosition: Int,
    isTimeChanged: Boolean,
    previousAdapterItem: View?,
    previousPosition: Int,
) {
    // Any other view, including null, needs no redraw.
    if (currentItem !is ConversationItemView) {
        return
    }

    when {
        // Playing: redraw the current row.
        currentItem.isShow() && isOnPlay -> {
            conversationAdapter?.notifyItemChanged(currentItemPosition)
        }

        // Not playing and no time change: redraw the current row too.
        currentItem.isShow() && !isTimeChanged && !isOnPlay -> {
            conversationAdapter?.notifyItemChanged(currentItemPosition)
        }

        // Time changed while not playing on a voice row: a row is redrawn only when it is
        // finishing.
        currentItem.isShow() && currentItem.baseItem is VoiceItem && isTimeChanged && !isOnPlay -> {
            // The previous row is redrawn at previousPosition only if it is itself a shown,
            // finishing VoiceItem.
            if (previousAdapterItem is VoiceItem && previousAdapterItem.isShow() && previousAdapterItem.isFinishing) {
                Log.i(TAG, "   currentItem  a ${currentItem.isShow()}")
                conversationAdapter?.notifyItemChanged(previousPosition)
            }

            val currentVoiceItem = currentItem.baseItem as VoiceItem
            if (currentVoiceItem.isFinishing) {
                Log.i(TAG, "   currentItem b  ${currentItem.isShow()}")
                conversationAdapter?.notifyItemChanged(currentItemPosition)
            }
        }
    }
}
