package com.zalrebex.project.interfaces

import android.view.MenuItem
import com.zalrebex.project.core.model.sms.Conversation

/** What the chats tab's menus and selection bar ask of the tab. */
interface TabSmsMenuListener {
    fun moreSettings(item: MenuItem)
    fun itemsToPin(convJID: List<Conversation>, isPinned: Boolean)
    fun showMuteDialog(convList: List<Conversation>)
    fun updateAdapter()
    fun notifyDataChange()
    fun getItems(): List<Any>
}
