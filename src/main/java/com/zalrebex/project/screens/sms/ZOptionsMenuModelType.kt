package com.zalrebex.project.screens.sms

/** What a row of a message's options menu does (InitActionMenuDelegate acts on it). */
enum class ZOptionsMenuModelType {
    REACTIONS,
    DIVIDER,
    COPY,
    INFO,
    PIN_MESSAGE,
    UNPIN_MESSAGE,
    DELETE,
    FORWARD,
    SAVE_TO_GALLERY,
    REPLY,
    EDIT,
    SHARE_MEDIA,
    SEND_EMAIL,
    MSG_ID,
    DELETE_GIF,
    SAVE_GIF,
    SEND_GIF,
    CALL_OUT,
    CALLBACK,
    CALL_FROM_MESSAGE,
    VIDEO_CALL,
    MESSAGE_FROM_MESSAGE,
    ADD_CONTACT,
    INVITE
}
