package com.zalrebex.project.screens.sms.search.searchViewItems

import android.content.Context

/** A voice message or audio file found by the chats search's audio filter: as a file's row. */
class SearchAudioItemView(context: Context) : SearchDocumentsItem(context)
