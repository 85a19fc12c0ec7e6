package com.zalrebex.project.screens.viewholders

import android.view.View

/** Holds a chat's row (ConversationListItem) in the chats list. */
class ChatHistoryViewHolder(view: View) : BaseChatHistoryViewHolder(view)
