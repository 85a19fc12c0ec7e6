/*
 * Drives the top voice panel for the message being played and routes player observer events (play,
 * pause, time change, finish, close, 80% heard) to that panel or to the open conversation screen.
 * The panel and search view are looked up from MainActivity on each access, so any call does
 * nothing to the panel while the activity or its panel is absent. The panel's voiceId is compared
 * with a message's msgId to decide whether to rebind or hide, and is cleared to "" when playback
 * ends or the panel hides. Showing and hiding go through TopPanelManager's shared container and
 * animators.
 */
package com.zalrebex.project.voice.managers

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.Categories.getMinuteSecond
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.VoiceItemTopPanel
import com.zalrebex.project.screens.sms.search.enums.FilterType
import com.zalrebex.project.screens.sms.search.simplesearchview.SimpleSearchView
import com.zalrebex.project.voice.MediaAutoPlayNextModel
import resources.IdRes

object VoicePanelManager {
    fun changeVoicePanelPlayPauseMode(tag: Int) {
        voiceItemTopPanel?.changePlayButton(tag)
    }

    fun hideVoicePanel(msg: ZangiMessage?, show: Boolean = false) {
        // Hides only the panel's own message unless show is true; for example, a voiceId of "a"
        // with msg "b" returns here, but the same call with show = true goes on.
        if (voiceItemTopPanel?.voiceId != msg?.msgId && show.not()) return
        // An already hidden container leaves voiceId untouched.
        if (TopPanelManager.topPanelContainer?.visibility == View.GONE) return

        // With voiceId cleared, the next showVoicePanelOrChangePlayOrPauseMode rebinds even the
        // same message.
        voiceItemTopPanel?.voiceId = ""
        TopPanelManager.fadeOutAndCollapseVoicePanel(TopPanelManager.topPanelContainer, isVoice = true)
    }

    /**
     * Navigates to the panel's message in one of three ways: its chat is the open conversation, so
     * it scrolls to the item and hides the panel; another conversation is open, so it opens the
     * panel's chat using ConversationManager's activity and keeps the panel; no conversation is
     * open, so it hides the panel and opens the chat with the given activity. If storage has no
     * conversation for the chat, the last two do nothing.
     */
    fun setOnClickListeners(activity: FragmentActivity) {
        if (ConversationManager.isConversationOpened()) {
            if (ConversationManager.currentConversation?.conversationJid == voiceItemTopPanel?.msg?.chat) {
                val view =  ConversationManager.conversationScreenRef?.get()
                    view?.scrollToVoiceItem(voiceItemTopPanel?.msg?.id)

                hideVoicePanel(voiceItemTopPanel?.msg)

            } else {
                val conversation = StorageService.getConversationItemByChat(voiceItemTopPanel?.msg?.chat)
                conversation?.let {
                    it.isComplete = true
                    ConversationManager.openConversation(
                        it, ConversationManager.activity?.get(), IdRes.drawer_layout,
                        voiceItemTopPanel?.msg?.id,
                        show = false,
                        scrollToMessage = false
                    )
                }
            }

        } else {
            val conversation = StorageService.getConversationItemByChat(voiceItemTopPanel?.msg?.chat)
            conversation?.let {
                it.isComplete = true
                hideVoicePanel(voiceItemTopPanel?.msg)
                ConversationManager.openConversation(
                    it, activity, IdRes.drawer_layout,
                    voiceItemTopPanel?.msg?.id,
                    show = false,
                    scrollToMessage = false
                )
            }
        }
    }

    fun showVoicePanelIfNeeded(msg: ZangiMessage?, tag: Int) {
        // While search is open with the audio filter, the panel is not shown, and a visible
        // container is hidden.
        if (searchView?.isSearchOpen == true && searchView?.filterType == FilterType.AUDIO) {
            if (TopPanelManager.topPanelContainer?.visibility == View.VISIBLE) {
                TopPanelManager.hide(true)
            }
            return
        }

        // A running collapse is cancelled first, which leaves the container GONE.
        TopPanelManager.fadeOutAnimator?.cancel()
        // An already visible container is not animated again.
        if (TopPanelManager.topPanelContainer?.visibility == View.GONE) {
            TopPanelManager.fadeInAndExpandVoicePanel(TopPanelManager.topPanelContainer, isVoice = true)
        }
        showVoicePanelOrChangePlayOrPauseMode(msg, tag)
    }

    fun showVoicePanelOrChangePlayOrPauseMode(msg: ZangiMessage?, tag: Int) {
        // A different message rebinds the panel and its user name; the same message only switches
        // the play/pause button, for example on pause and resume of one clip.
        if (voiceItemTopPanel?.voiceId != msg?.msgId) {
            voiceItemTopPanel?.showWithAnimation(false)
            voiceItemTopPanel?.voiceId = msg?.msgId
            voiceItemTopPanel?.msg = msg
            voiceItemTopPanel?.setUserName(msg?.from, msg?.email)
        }

        changeVoicePanelPlayPauseMode(tag)
    }

    fun updateConversationVoiceItem(mediaAutoPlayNextModel: MediaAutoPlayNextModel?, needSeekUpdate: Boolean = false, isPause : Boolean = false) {
        if (mediaAutoPlayNextModel == null) return

        if (ConversationManager.conversationScreenRef != null) {
            val view = ConversationManager.conversationScreenRef?.get()
            if (view != null && view.isVisible) {
                // A message missing from storage is passed on as id -1.
                val id = StorageService.getMessageById(mediaAutoPlayNextModel.msgId)?.id ?: -1L
                view.updateVoiceItemIfNeeded(id, needSeekUpdate, isPause)
            }
        }
    }

    fun updateDurationInPanel(duration: String, currentTimeValue: Long) {
        voiceItemTopPanel?.durationLabelUI?.setText(duration)
        voiceItemTopPanel?.changeProgress(currentTimeValue)
    }

    fun voiceFinish80PercentFromObserver(msgId: String?) {
        val message = StorageService.getMessageById(msgId)
        // This holds only for a stored, incoming message not yet marked seen; the persisted flag
        // keeps later calls for the same message from sending media-seen again.
        if ((message == null || message.isMediaSeen.not()) && message?.isIncoming == true) {
            MessagingService.sendMediaSeen(message.msgId)
            message.isMediaSeen = true
            StorageService.updateMessage(message)
            if (ConversationManager.conversationScreenRef != null) {
                val view = ConversationManager.conversationScreenRef?.get()
                if (view != null && view.isVisible) {
                    view.voiceFinish80PercentFromObserver(message)
                }
            }
        }
    }

    fun voiceFinishFromObserver(mediaAutoPlayNextModel: MediaAutoPlayNextModel?) {
        // Both branches clear voiceId for the panel's message; only when a conversation screen
        // reference exists is its voice item updated as well.
        if (ConversationManager.conversationScreenRef != null) {
            updateConversationVoiceItem(mediaAutoPlayNextModel, false, false)
            if (voiceItemTopPanel?.msg?.msgId == mediaAutoPlayNextModel?.msgId) {
                voiceItemTopPanel?.voiceId = ""
            }
        } else {
            if (voiceItemTopPanel?.msg?.msgId == mediaAutoPlayNextModel?.msgId) {
                voiceItemTopPanel?.voiceId = ""
            }
        }
    }

    fun voicePanelCloseFromObserver(mediaAutoPlayNextModel: MediaAutoPlayNextModel?) {
        val message = StorageService.getMessageById(mediaAutoPlayNextModel?.msgId)

        if (voiceItemTopPanel?.msg?.msgId == mediaAutoPlayNextModel?.msgId) {
            // show = true skips hideVoicePanel's id check, which would otherwise fail when storage
            // returns no message.
            hideVoicePanel(message, true)
        }

        // Reset whether or not the panel was hidden.
        MediaAutoPlayNextManager.isTaken = false
    }

    fun voicePauseFromObserver(mediaAutoPlayNextModel: MediaAutoPlayNextModel?) {
        if (voiceItemTopPanel?.msg?.msgId == mediaAutoPlayNextModel?.msgId) {
            changeVoicePanelPlayPauseMode(VoiceItem.PAUSE_TAG)
        }
        // The conversation item is refreshed on pause only when the model asks for it.
        if (mediaAutoPlayNextModel?.isNeedUpdateVoiceItemFromPause == true) {
            updateConversationVoiceItem(mediaAutoPlayNextModel, false, false)
        }
    }

    fun voicePlayFromObserver(mediaAutoPlayNextModel: MediaAutoPlayNextModel?) {
        val message = StorageService.getMessageById(mediaAutoPlayNextModel?.msgId)

        // While a conversation screen reference exists, the panel is not shown here, and the
        // screen receives the event only if it is visible.
        if (ConversationManager.conversationScreenRef != null) {
            val view = ConversationManager.conversationScreenRef?.get()
            if (view != null && view.isVisible) {
                view.voicePlayFromObserver(mediaAutoPlayNextModel)
            }

        } else {
            showVoicePanelIfNeeded(message, VoiceItem.PLAY_TAG)
        }
    }

    fun voiceTimeChangeFromObserver(mediaAutoPlayNextModel: MediaAutoPlayNextModel?) {
        // The label gets currentTime formatted by getMinuteSecond, and the progress gets it raw;
        // the conversation item below is updated with a seek for any message, not only the
        // panel's.
        if (voiceItemTopPanel?.msg?.msgId == mediaAutoPlayNextModel?.msgId) {
            updateDurationInPanel(
                getMinuteSecond(mediaAutoPlayNextModel!!.currentTime!!),
                mediaAutoPlayNextModel!!.currentTime!!
            )
        }
        updateConversationVoiceItem(mediaAutoPlayNextModel, true, false)
    }

    /**
     * Read from MainActivity on each access; null when there is no instance or reference.
     */
    private val searchView: SimpleSearchView?
        get() {
            return MainActivity.getInstance()?.get()?.searchView
        }

    val voiceItemTopPanel: VoiceItemTopPanel?
        get() {
            return MainActivity.getInstance()?.get()?.voiceItemTopPanel
        }
}
