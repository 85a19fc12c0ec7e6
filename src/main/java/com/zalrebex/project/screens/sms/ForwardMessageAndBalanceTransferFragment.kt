package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.ZangiMessage

/** The chat chooser of ForwardMessageActivity; the messages it forwards are set before it opens. */
class ForwardMessageAndBalanceTransferFragment : ForwardScreen() {
    companion object {
        var messageList: ArrayList<ZangiMessage> = ArrayList()
            private set

        fun setMessageList(list: ArrayList<ZangiMessage>) {
            messageList = list
        }
    }
}
