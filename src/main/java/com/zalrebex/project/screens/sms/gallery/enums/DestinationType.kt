package com.zalrebex.project.screens.sms.gallery.enums

/** What a photo picked in the gallery is for. */
enum class DestinationType {
    SELECT_IMAGE_FOR_PROFILE,
    SEND_IMAGE_TO_CHAT,
    CHAT_BACKGROUND
}
