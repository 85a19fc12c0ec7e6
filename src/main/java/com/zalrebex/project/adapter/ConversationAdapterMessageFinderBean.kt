package com.zalrebex.project.adapter

import com.zalrebex.project.core.model.sms.ZangiMessage

/** Where a message stands in the chat's list: its row and, inside an album, the part and its index. */
class ConversationAdapterMessageFinderBean {
    var message: ZangiMessage? = null
    var positionInList = -1
    var combinedMessage: ZangiMessage? = null
    var combinedPosition = -1
}
