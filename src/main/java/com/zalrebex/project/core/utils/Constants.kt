package com.zalrebex.project.core.utils

import java.util.regex.Pattern

/** Settings keys, intent extras and the build's feature flags. */
object Constants {
    // Settings keys
    const val LANGUAGE_CODE = "LANGUAGE_CODE"
    const val TURN_ON_LOW_BANDWIDTH_MODE = "TURN_ON_LOW_BANDWIDTH_MODE"
    const val TURN_ON_LOW_BANDWIDTH_MODE_WI_WI = "TURN_ON_LOW_BANDWIDTH_MODE_WI_WI"
    const val TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR = "TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR"
    const val TURN_ON_VOIP_BLOCKING = "TURN_ON_VOIP_BLOCKING"
    const val QUICK_CHAT_ENABLE = "QUICK_CHAT_ENABLE"
    const val JOIN_PUSH = "JOIN_PUSH"
    const val IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER = "IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER"
    const val ACCOUNT_HAS_BANNED_TIME = "ACCOUNT_HAS_BANNED_TIME"
    const val KEYBOARD_HEIGHT = "KEYBOARD_HEIGHT"
    /** The chats' text size as a scale of the normal size (a float). */
    const val FONT_SCALE_SIZE = "FONT_SCALE_SIZE"

    // Intent extras and arguments
    const val CALL_SCREEN_STATE = "com.zalrebex.dial.CALL_SCREEN_STATE"
    const val CALLING_ACTION = "com.zalrebex.dial.CALLING_ACTION"
    const val CALLING_ACTION_DISPLAY_NAME = "com.zalrebex.dial.CALLING_ACTION_DISPLAY_NAME"
    const val HIDE_MSG_NOTIFICATION_FROM_MISSED = "com.zalrebex.dial.HIDE_MSG_NOTIFICATION_FROM_MISSED"
    const val MISSED_CALL_DISPLAY_NUMBER = "com.zalrebex.dial.MISSED_CALL_DISPLAY_NUMBER"
    const val USER_PHONE_NUMBER_FOR_MEDIA = "com.zalrebex.dial.USER_PHONE_NUMBER_FOR_MEDIA"
    const val FORWARD_MESSAGE_TITLE = "com.zalrebex.dial.FORWARD_MESSAGE_TITLE"
    const val FORWARD_MESSAGE_OBJECT_IDS_LIST = "com.zalrebex.dial.FORWARD_MESSAGE_OBJECT_IDS_LIST"

    @JvmField
    val VALID_EMAIL_ADDRESS_REGEX: Pattern =
        Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE)

    /** When the last list tap was handled (SystemClock.elapsedRealtime), to drop double taps. */
    @JvmField
    var lastTime = 0L

    // Feature flags of this build: on where the feature's screens are part of the app.
    const val HAS_POINTS = true
    const val IS_BALANCE_ENABLE = true
    const val IS_LANGUAGE = true
    const val IS_LOW_BANDWIDTH_ENABLED = true
    const val IS_CALL_HISTORY_ON = true
    const val IS_NOTIFY_WHO_JOINS = true
    const val IS_DISPLAY_EMAIL_TURN_ON = true
    const val IS_SET_PASSWORD_ENABLE_IN_PROFILE = true
    const val IS_NEW_SERVER_ENABLED = true
    const val IS_GIF_ENABLED = true
    const val IS_AUTO_CALL_VERIFICATION_ENABLED = true
    const val IS_CONTACTS_SEND_TO_SERVER = false
    const val IS_STICKER_MARKET_ENABLED = false
    const val IS_PERSONAL_MESSAGES_ENABLED = false
    const val IS_DESKTOP_WEB_ENABLED = false
    const val IS_CALL_FORWARDING_ENABLED = false
    const val IS_MY_FREE_MINUTES_ENABLED = false
    const val IS_WHY_APP_ENABLED = true
    const val IS_ENCRYPTION_TEST = false
    /** Whether connection diagnostics are reported; off in release builds. */
    const val needToSendServer = false
}
