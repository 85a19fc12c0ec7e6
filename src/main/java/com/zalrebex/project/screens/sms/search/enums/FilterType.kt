package com.zalrebex.project.screens.sms.search.enums

/** What the chat search looks through besides the chats: nothing extra, or one kind of message. */
enum class FilterType {
    NONE,
    UNREAD,
    PHOTOS,
    VIDEOS,
    GIF,
    LINKS,
    DOCUMENT,
    AUDIO
}
