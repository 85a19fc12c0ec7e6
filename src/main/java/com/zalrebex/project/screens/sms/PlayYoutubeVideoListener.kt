/*
 * Reacts to the YouTube player for one message: dismissal clears the view's playing flag, and an
 * error routes the message text to the adapter's link handling.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.YoutubePlayerFragment

class PlayYoutubeVideoListener(
    private val view: ConversationView,
    private val message: ZangiMessage
) : YoutubePlayerFragment.YoutubePlayerDismissListener {

    override fun disMiss() {
        view.youtubeVideoPlayingMode = false
    }

    override fun error() {
        // msg is force-unwrapped, so a message with a null msg throws here.
        view.conversationAdapter?.linkClickFunctional(message.msg!!, message)
    }
}
