package com.zalrebex.project.screens.settings.more.settings

/** Hears taps on the More tab's rows: the row's shown title and the row's view. */
interface ScreenItemsOnClick {
    fun itemOnClick(p: String?, item: ScreenTabItem?)
}
