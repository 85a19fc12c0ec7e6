package com.zalrebex.project.screens.sms

import android.os.Bundle

/** The chat chooser of a forward that starts over the home screen: the messages by their msgIds. */
class ForwardMessageFragmentNew : ForwardScreen() {
    fun setZangiMessagesMsgIdsList(ids: MutableList<String>) {
        arguments = Bundle().apply { putStringArrayList(IDS, ArrayList(ids)) }
    }
}
