package com.zalrebex.project.screens.sms

/** Hears which row of the options menu was tapped. */
interface ZConversationOptionsMenuDelegate {
    fun onItemClick(model: ZConversationOptionsMenuModel)
}
