/*
 * Lists who reacted to a message and with which reaction, one plain text line for each reaction.
 * onCreateView loads the message by the msg_id argument, builds a "name  reaction" line for every
 * reaction and hands the lines to a stock ArrayAdapter in a ListView.
 */
package com.zalrebex.project.screens.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.AppUserManager
import res.StringRes

/** Who reacted to a message (its msg_id in the arguments), and with what: one line each. */
class ZReactionsMembersListScreen : com.zalrebex.project.screens.BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // When no message comes back, orEmpty below gives no lines and the list is empty.
        val message = StorageService.getMessageById(arguments?.getString("com.zalrebex.dial.msg_id"))
        val me = AppUserManager.userNumber
        // The user's own reactions read as the "you" string. Others use ContactNumber's name for
        // the sender's number.
        val lines = message?.reactions.orEmpty().map {
            (if (it.from == me) getString(StringRes.you) else ContactNumber.getNumberName(it.from, null)) + "  " + it.reaction
        }
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, lines)
        return list
    }
}
