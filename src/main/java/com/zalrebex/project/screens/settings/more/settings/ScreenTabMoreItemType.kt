package com.zalrebex.project.screens.settings.more.settings

/** The kinds of rows in the More tab's list: a settings row, or the version line at the end. */
enum class ScreenTabMoreItemType {
    SETTINGS_ITEM_TYPE,
    VERSION_TYPE
}
