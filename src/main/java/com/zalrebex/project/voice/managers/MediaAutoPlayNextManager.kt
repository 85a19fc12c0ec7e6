/*
 * Plays one conversation's voice messages in sequence through one ZAVPlayer, and mirrors that
 * playback in a MediaSessionCompat and a playback notification. getAllVoiceFromDB loads the voice
 * messages, sorted, into voiceMessageDBId and voiceMsg, two lists that are read by the same index,
 * while lastMessageId marks the current place in them. play sets playerId and message, builds a
 * new player and makes this object its delegate, so finish and time events come back to
 * audioPlayerDidFinishPlaying and onPlayTimeChanged, and a finished voice moves on through
 * playNextVoiceIfNeeded. Notification buttons reach the same methods through callback, which
 * showVoiceNotificationWithMediaControls sets on the session. State changes go out as
 * NotificationCenter posts tagged with playerId.
 */
package com.zalrebex.project.voice.managers

import android.content.Context
import android.media.AudioManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.ZFramework.ZAVPlayer
import com.zalrebex.project.core.ZFramework.ZAVPlayerDelegate
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.push.NotificationController
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.voice.MediaAutoPlayNextModel
import com.zalrebex.project.voice.delegates.MediaAutoPlayNextDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import res.StringRes
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * A single shared instance, so the player, the loaded lists and the position are shared by every
 * conversation screen that uses it.
 */
object MediaAutoPlayNextManager : ZAVPlayerDelegate {

    /**
     * A new player replaces this one on each play; it is null before the first play, after resset,
     * or when creating the player threw IOException.
     */
    var avPlayer: ZAVPlayer? = null
    /**
     * Read from configuration in play and reported to the media session as the playback speed.
     */
    private var speedValue = 1f

    /**
     * The voice being played; getAudioUrl, the notification and the session callback's resume all
     * read it.
     */
    var message: ZangiMessage? = null
    /**
     * Database ids of the loaded voices in sorted order; entry i belongs to voiceMsg[i], so every
     * removal must drop the same index from both lists.
     */
    private val voiceMessageDBId = ArrayList<Long>()
    /**
     * The msgId string of the current voice, set through prepare; posted events carry it, delete
     * requests are matched against it, and resset empties it.
     */
    private var playerId = ""
    private val voiceMsg = ArrayList<ZangiMessage>()
    /**
     * Database id that next and previous steps move from; in this object only playNextVoice and
     * playPreviousVoiceIfNeeded set it.
     */
    var lastMessageId = 0.toLong()
    /**
     * Set by playNextVoice to true when the voice it starts sits at the last index.
     */
    var isPlayingLastVoice = false
    /**
     * True once the lists are loaded; while it stays true getAllVoiceFromDB skips the reload, and
     * playNextVoiceIfNeeded clears it to force a fresh read.
     */
    var isTaken = false
    private var mediaSessionCompat: MediaSessionCompat? = null
    var delegateConversation: WeakReference<MediaAutoPlayNextDelegate>? = null
    var delegateVoiceItem: WeakReference<MediaAutoPlayNextDelegate>? = null
    /**
     * The conversation reloaded by playNextVoiceIfNeeded; null becomes an empty jid there.
     */
    var currentConversationJid: String? = ""

    /**
     * Runs on first access to the object, so MainApplication.mainContext must already be set by
     * then.
     */
    init {
        initializeMediaSession()
    }

    /**
     * The URL is read before stop() so that it comes from the current message and playerId. If the
     * ZAVPlayer constructor throws IOException, avPlayer is left null.
     */
    private fun createPlayerIfNeeded() {
        try {
            val url = getAudioUrl()
            stop()
            // stop only stops a player that is playing, so the old player is also reset before the
            // new one replaces it.
            avPlayer?.resset()
            avPlayer = ZAVPlayer(url)
        } catch (e: IOException) {
            avPlayer = null
            Log.e("TAG", e.localizedMessage)
        }
    }

    /**
     * Asks an open ConversationView to redraw every loaded voice row by database id, so rows
     * follow a skip made from the notification rather than from the screen.
     */
    private fun updateVoiceItemFromMediaPlayBack() {
        if (ConversationManager.isConversationOpened()) {
            voiceMessageDBId.forEach {
                ConversationManager.conversationScreenRef?.get()?.let { screen ->
                    if (screen is ConversationView) {
                        screen.notifyMessageByMsgId(it)
                    }
                }
            }
        }
    }

    /**
     * Installed on the session by showVoiceNotificationWithMediaControls; with no current message,
     * Play moves on to the next voice instead.
     */
    val callback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            Log.i("MediaActionReceiver", "onPlay: ")
            if (message != null) {
                // The position is read from the old player as an argument, before play builds a
                // new one, so the voice resumes where it stopped.
                play(getCurrentTime().toInt(), message!!, message!!.msgId!!)
            } else {
                playNextVoiceIfNeeded()
            }
        }

        override fun onSkipToNext() {
            Log.i("MediaActionReceiver", "onSkipToNext: ")
            playNextVoiceIfNeeded()
            updateVoiceItemFromMediaPlayBack()
        }

        override fun onSkipToPrevious() {
            Log.i("MediaActionReceiver", "onSkipToPrevious: ")
            playPreviousVoiceIfNeeded()
            updateVoiceItemFromMediaPlayBack()
        }

        // Works as a toggle: a voice that is not playing is started again from its current
        // position.
        override fun onPause() {
            Log.i("MediaActionReceiver", "onPause: ")
            if (isPlaying()) {
                pause()
            } else {
                if (message != null) {
                    play(getCurrentTime().toInt(), message!!, message!!.msgId!!)
                }
            }
        }
    }

    /**
     * Incoming voices go to the stealth queue once finished, and only a finish with flag set moves
     * on to the next voice.
     */
    override fun audioPlayerDidFinishPlaying(player: ZAVPlayer, flag: Boolean) {
        avPlayer?.stop()
        if (message != null && message!!.isIncoming) {
            StealthManager.addMsgToStealthQueue(message)
        }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.VOICE_PLAY_FINISH, MediaAutoPlayNextModel(playerId, null, flag))

        if (flag) {
            playNextVoiceIfNeeded()
        }
    }

    /**
     * Example: at time 8000 of a duration of 10000 the percent is 80, so VOICE_PLAY_80_PERCENT is
     * posted, and it is posted again on every later tick.
     */
    override fun onPlayTimeChanged(time: Long) {
        val duration = avPlayer?.duration ?: 0L
        if (duration > 0) {
            val currentPercent = (time.toDouble() / duration) * 100
            if (currentPercent >= 80) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.VOICE_PLAY_80_PERCENT, playerId)
            }
        }
        // Only the builder changes here; the session sees the new state when pause or
        // showVoiceNotificationWithMediaControls passes the built state to it.
        playbackStateBuilder?.setState(PlaybackStateCompat.STATE_PLAYING, time, speedValue)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.VOICE_TIME_CHANGE, MediaAutoPlayNextModel(playerId, time))
    }

    fun cancelVoice() {
        // Acts only while a voice is loaded and either playing or paused; otherwise the top panel
        // is left alone.
        if (isPlaying() || isPause()) {
            resset()
            TopPanelManager.hide()
        }
    }

    /**
     * The parameter shadows the field, so the speed reported to the session stays the one read in
     * play.
     */
    fun changeSpeed(speedValue: Float) {
        avPlayer?.changeSpeed(speedValue)
    }

    fun changeSpeedIfNeeded(speedValue: Float) {
        if (isPlaying()) {
            changeSpeed(speedValue)
        }
    }

    /**
     * Reloads only when isTaken is false and a conversation is open. Otherwise the completion runs
     * at once on the caller's thread. After a reload, the completion runs on the main thread, as
     * it plays and its events move views.
     */
    fun getAllVoiceFromDB(jid: String, completition: (() -> Unit)? = null) {
        if (!isTaken && ConversationManager.currentConversation != null) {
            GlobalScope.launch(Dispatchers.IO) {
                val voiceArrayListDB = StorageService.getConversationVoiceFiles(jid)
                // Sorted with the elements' own compareTo before the lists are filled.
                voiceArrayListDB.sortWith { o1, o2 -> o1.compareTo(o2!!); }
                mainThread {
                    // Both lists are rebuilt together on the main thread, which keeps their
                    // indexes matched for readers on that thread.
                    voiceMessageDBId.clear()
                    voiceMsg.clear()
                    for (item in voiceArrayListDB) {
                        voiceMessageDBId.add(item.id)
                        voiceMsg.add(item)
                    }
                    isTaken = true
                    completition?.invoke()
                }

            }
        } else {
            completition?.invoke()
        }
    }


    /**
     * Uses the message's filePath when it is not empty, otherwise a PathManager path chosen by
     * direction; ".m4a" is appended unless present, so "x/123" becomes "x/123.m4a".
     */
    fun getAudioUrl(): String {
        var url = message?.filePath
        if (TextUtils.isEmpty(url)) {
            url = if (message != null && message!!.isIncoming) {
                PathManager.getMessagePath((message!!))
            } else {
                PathManager.getMessagePath(playerId, PathType.voice)
            }
        }
        return if (!url!!.endsWith(".m4a")) {
            "$url.m4a"
        } else {
            url
        }
    }

    fun getCurrentTime(): Long = avPlayer?.currentTime ?: 0L

    /**
     * With no player, the duration is read from the voice file that play would open.
     */
    val fileDuration: Long
        get() = avPlayer?.run {
            duration
        } ?: run {
            ZFileManager.getFileDuration(getAudioUrl())
        }

    /**
     * Returns the id just before messageId in load order, or -1 when it is first or not loaded;
     * with ids 5, 9 and 12, 9 gives 5 and 5 gives -1.
     */
    fun getPreviousItem(messageId: Long): Long {
        val index = voiceMessageDBId.indexOf(messageId)
        return if (index != -1) {
            if (index != 0) {
                voiceMessageDBId[index - 1]
            } else {
                -1
            }
        } else {
            -1
        }
    }

    fun getPausedTime(): Int? = avPlayer?.pausedTime

    fun getUrl(): String = avPlayer?.url ?: ""

    fun initializeMediaSession() {
        mediaSessionCompat = MediaSessionCompat(MainApplication.mainContext, "MediaSessionCompat")
    }

    fun isPause(): Boolean = avPlayer?.isPause ?: false

    fun isPlaying(): Boolean = avPlayer?.isPlaying ?: false

    /**
     * Created in showVoiceNotificationWithMediaControls, so setState calls made before the first
     * notification do nothing.
     */
    private var playbackStateBuilder: PlaybackStateCompat.Builder? = null
    private var mediaMetadataCompatBuilder: MediaMetadataCompat.Builder? = null

    fun pause(isPlayNext: Boolean = false) {
        // The wake lock is released even when nothing is playing.
        WakeLockManager.release()
        avPlayer?.run {
            if (isPlaying) {
                pause()
                // isPlayNext is passed on as isNeedUpdateVoiceItemFromPause so listeners can tell
                // this pause apart from a user pause.
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.VOICE_PAUSE, MediaAutoPlayNextModel(playerId, isNeedUpdateVoiceItemFromPause = isPlayNext))
                mediaSessionCompat?.setPlaybackState(playbackStateBuilder?.setState(PlaybackStateCompat.STATE_PAUSED, currentTime, speedValue)?.build())
            }
        }
    }

    fun pauseAndNeedUpdateVoiceItem() {
        if (isPlaying() || isPause()) {
            pause(true)
        }
    }

    fun play(atTimeInMilliseconds: Int? = null, msg: ZangiMessage, id: String) {
        Log.i("MediaAutoPlayNextManager", "$id voice preparing ...")
        // playerId and message are set before the player is built, since getAudioUrl reads both to
        // find the file.
        prepare(id)
        message = msg
        createPlayerIfNeeded()
        // If the player could not be created, play ends here with no event, wake lock or
        // notification.
        avPlayer ?: return
        avPlayer?.delegate = WeakReference(this@MediaAutoPlayNextManager)
        avPlayer?.play(atTimeInMilliseconds)
        speedValue = ZangiConfigurationService.getFloat("VOICE_SPEED_SIZE", 1f)
        changeSpeed(speedValue)
        WakeLockManager.turnOnWakeLock()
        // Pauses media played by the record service so two sounds don't play at once.
        if (BaseScreen.getRecordService().getMediaPlayState() == MediaRecordAndPlay.MediaState.IN_PLAY) {
            BaseScreen.getRecordService().pauseMedia()
        }

        val audMan = SystemServiceManager.audioManager
        val mediaVolume = audMan?.getStreamVolume(AudioManager.STREAM_MUSIC)
        // A muted music stream only shows a toast; playback still goes on.
        if (mediaVolume != null && mediaVolume == 0) {
            BaseScreen.showCustomToast(
                MainApplication.mainContext,
                MainApplication.mainContext.resources.getString(StringRes.please_turn_the_volume_up)
            )
        }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.VOICE_PLAY, MediaAutoPlayNextModel(playerId))
        mainThread {
            showVoiceNotificationWithMediaControls(MainApplication.mainContext)
        }

    }

    /**
     * Example: with ids 5, 9 and 12 and msgId 9, the index goes from 1 to 2, 12 plays,
     * isPlayingLastVoice becomes true and lastMessageId becomes 12. When msgId is already last the
     * index stays put; an id that is not loaded does nothing.
     */
    private fun playNextVoice(msgId: Long?) {
        var currentItemIndex = voiceMessageDBId.indexOf(msgId)

        val lastLocalIndex = voiceMessageDBId.size - 1
        if (currentItemIndex <= lastLocalIndex && currentItemIndex != -1) {
            if (currentItemIndex != voiceMessageDBId.size - 1) {
                ++currentItemIndex
            }
            if (currentItemIndex <= voiceMsg.size - 1 && currentItemIndex != -1) {
                isPlayingLastVoice = currentItemIndex == voiceMessageDBId.size - 1
                voiceMsg[currentItemIndex]?.let {
                    val msgId = it.msgId
                    if (msgId != null) {
                        play(msg = it, id = msgId)
                        if (voiceMessageDBId.size > currentItemIndex) {
                            lastMessageId = voiceMessageDBId[currentItemIndex]
                        }
                    }
                }
            }
        }
    }

    fun playNextVoiceIfNeeded() {
        // Moves on only while lastMessageId is loaded and not last; otherwise it reloads, which
        // picks up voices that arrived since, and checks again.
        if (voiceMessageDBId.indexOf(lastMessageId) != -1 && voiceMessageDBId.lastIndexOf(lastMessageId) != voiceMessageDBId.size - 1) {
            playNextVoice(lastMessageId)
        } else {
            isTaken = false
            // The reload only happens while a conversation is open; otherwise the callback runs at
            // once on the lists already held.
            getAllVoiceFromDB(currentConversationJid ?: "") {
                if (voiceMessageDBId.indexOf(lastMessageId) != -1 && voiceMessageDBId.lastIndexOf(lastMessageId) != voiceMessageDBId.size - 1) {
                    playNextVoice(lastMessageId)
                } else {
                    // Still at the end, or not loaded at all: the panel is told to close and the
                    // playback notification goes.
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.VOICE_PLAY_PANEL_CLOSE, MediaAutoPlayNextModel(message?.msgId))
                    removeMediaPlayBackNotifications()
                }
            }
        }
    }

    /**
     * Example: with ids 5, 9 and 12 and lastMessageId 9, the previous id is 5 at index 0, so 5
     * plays and becomes lastMessageId; from 5 the previous id is -1 and nothing happens.
     */
    fun playPreviousVoiceIfNeeded() {
        val newItemId = getPreviousItem(lastMessageId)
        val currentItemIndex = voiceMessageDBId.indexOf(newItemId)
        if (currentItemIndex != -1 && voiceMessageDBId.lastIndexOf(newItemId) != voiceMessageDBId.size - 1) {
            voiceMsg[currentItemIndex]?.let {
                val msgId = it.msgId
                if (msgId != null) {
                    play(msg = it, id = msgId)
                }
            }
            if (voiceMessageDBId.size > currentItemIndex) {
                lastMessageId = newItemId
            }
        }
    }

    fun prepare(id: String) {
        // Only stores the id; play calls this before anything reads playerId.
        playerId = id
    }

    fun removeMediaPlayBackNotifications() {
        NotificationController.removeMediaPlayBackNotifications()
    }

    /**
     * Clearing playerId means later whenDeleteMessageNeededCancelVoice calls no longer match this
     * voice. The notification goes too (stop leaves a paused voice's), so its Play can't bring the
     * voice back.
     */
    fun resset() {
        stop()
        avPlayer?.resset()
        removeMediaPlayBackNotifications()
        avPlayer = null
        playerId = ""
    }

    fun setCurrentTime(value: Long) {
        avPlayer?.currentTime = value
    }

    /**
     * Does nothing without a current message. When isActionFromNotification is true the session's
     * state and metadata are left as they are, and only the notification is posted again with the
     * given isPlaying.
     */
    fun showVoiceNotificationWithMediaControls(context: Context, isActionFromNotification: Boolean = false, isPlaying: Boolean = true) {
        val message = message ?: return
        val notificationMessage = ZNotification(message)
        if (!isActionFromNotification) {
            // With no player the duration shown in the metadata is 0.
            var duration = avPlayer?.duration ?: 0L
            playbackStateBuilder = PlaybackStateCompat.Builder()
            playbackStateBuilder?.setState(PlaybackStateCompat.STATE_PLAYING, getCurrentTime(), speedValue)
            // play/pause, skip to next and skip to previous
            playbackStateBuilder?.setActions(560)
            mediaSessionCompat?.setPlaybackState(playbackStateBuilder?.build())
            mediaSessionCompat?.setCallback(callback)
            mediaMetadataCompatBuilder = MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, notificationMessage.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, context.getString(StringRes.voice))
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            mediaSessionCompat?.setMetadata(mediaMetadataCompatBuilder?.build())
            mediaSessionCompat?.isActive = true
        }

        NotificationController.showVoicePlayBackNotification(notificationMessage, isPlaying, message.getConversation()?.conversationId ?: "", mediaSessionCompat)
    }

    fun stop() {
        // The wake lock is released whether or not anything is playing.
        WakeLockManager.release()
        avPlayer?.run {
            if (isPlaying) {
                stop()
                removeMediaPlayBackNotifications()
            }
        }
    }

    fun whenDeleteMessageNeededCancelVoice(playerId: String, dbId: Long) {
        // List changes run on the main thread, where getAllVoiceFromDB also fills the lists.
        CoroutineScope(Dispatchers.Default).launch {
            mainThread {
                try {
                    if (voiceMessageDBId.contains(dbId)) {
                        // voiceMsg is removed first, because the index is found through dbId,
                        // which must still be in voiceMessageDBId.
                        voiceMsg.removeAt(voiceMessageDBId.indexOf(dbId))
                        voiceMessageDBId.remove(dbId)
                    }
                } catch (e: Exception) {
                    Log.i("MediaAutoPlayNextManager", e.message)
                }
            }
            // The parameter shadows the field, so the manager's playerId is read by its qualified
            // name; only a match cancels the current voice.
            if (playerId == MediaAutoPlayNextManager.playerId) {
                mainThread { cancelVoice() }
            }
        }
    }
}
