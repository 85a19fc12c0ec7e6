package com.zalrebex.project.core.utils

import android.os.Looper
import com.zalrebex.project.MainApplication

/**
 * The app's event bus. Observers are kept by owner and type (adding the same owner and type again
 * replaces the callback) and are called on the main thread, in the order they were added.
 */
object NotificationCenter {

    enum class NotificationType {
        ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION,
        BECOME_BACKGROUND,
        BECOME_FOREGROUND,
        CHANGE_TABS_WHEN_STARTED_GROUP_CALL,
        CONFERENCE_MEMBER_LEFT,
        CONTACT_LIST_CHANGED,
        CONVERSATION_BADGES_CHANGED,
        CONVERSATION_CHANGED,
        CONVERSATION_DELETED,
        CONVERSATION_LIST_ITEM_SET_UNCHECKED,
        CONVERSATION_VISIBILITY_CHANGE,
        CRASH,
        DEVICE_WAS_ROTATED,
        EMOJI_LOADED,
        FILE_DELETED,
        GET_DID_NUMBERS,
        GET_DOCUMENT_STATUS,
        GIFT_PREMIUM_TO_ME_SUCCESS,
        GROUP_AVATAR_CHANGED,
        GROUP_CHANGED,
        GROUP_KICK,
        HOST_CHANGED,
        IMAGE_BROWSER_CLOSE_ANIMATION_END,
        INTERNET_CONECTED,
        INTERNET_CONECTION_FAILED,
        MUTE_CHANGED,
        PROFILE_CHANGED,
        PROFILE_IMAGE_CHANGE,
        PROFILE_PICTURE_INTENT,
        REGISTRATION_SUCCESS,
        REPLACE_CALL_ID,
        RTMP_EVENT,
        UPDATE_ALL_CONVERSATIONS,
        UPDATE_CONTACT_LIST,
        UPDATE_DATE_IN_CONVERSATION,
        UPDATE_HIDE_CONVERSATION_BADGE,
        UPDATE_IMAGE_CACHE_UI_KEY,
        UPDATE_PREMIUM,
        UPDATE_RECENT_ITEM,
        UPDATE_RECENT_LIST,
        UPDATE_SINGLE_CONTACT_AVATAR,
        UPDATE_TIME_IN_CONVERSATION,
        UPDATE_TME_ZONE,
        VOICE_PAUSE,
        VOICE_PLAY,
        VOICE_PLAY_80_PERCENT,
        VOICE_PLAY_FINISH,
        VOICE_PLAY_PANEL_CLOSE,
        VOICE_TIME_CHANGE
    }

    private val observers = LinkedHashMap<Any, LinkedHashMap<NotificationType, (Any?) -> Unit>>()

    fun addObserver(owner: Any, type: NotificationType, callback: (Any?) -> Unit) {
        synchronized(observers) {
            observers.getOrPut(owner) { LinkedHashMap() }[type] = callback
        }
    }

    /** One callback for several types. */
    fun addObserver(owner: Any, callback: (Any?) -> Unit, vararg types: NotificationType) {
        for (type in types) {
            addObserver(owner, type, callback)
        }
    }

    fun removeObserver(owner: Any) {
        synchronized(observers) {
            observers.remove(owner)
        }
    }

    /** Calls every observer of type with data: at once on the main thread, else posted to it. */
    fun <T> postNotificationName(type: NotificationType, data: T?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(type, data)
        } else {
            MainApplication.mainHandler.post { deliver(type, data) }
        }
    }

    private fun deliver(type: NotificationType, data: Any?) {
        val callbacks = synchronized(observers) { observers.values.mapNotNull { it[type] } }
        for (callback in callbacks) {
            callback(data)
        }
    }
}
