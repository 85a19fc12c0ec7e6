package com.zalrebex.project.screens.sms

/** One row of a message's options menu: its icon (-1 for none), its title and what it does. */
class ZConversationOptionsMenuModel(val icon: Int, val title: String?, val type: ZOptionsMenuModelType)
