package com.zalrebex.project.core.managers

/** The sizes avatars are drawn and cached in; AvatarManager gives each its pixels and file name. */
enum class AvatarSizeType {
    SMALL,
    MIDDLE,
    BIG,
    CONFERENCE,
    CHAT_MENU_BIG,
    REACTION_SMALL
}
