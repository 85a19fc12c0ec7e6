package com.zalrebex.project.screens.sms

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Forwards the messages named in its intent (FORWARD_MESSAGE_OBJECT_IDS_LIST) to a chat the user picks. */
class ForwardMessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getIntExtra(com.zalrebex.project.core.utils.Constants.FORWARD_MESSAGE_TITLE, 0).takeIf { it != 0 }?.let { setTitle(it) }
        if (savedInstanceState == null) {
            val screen = ForwardMessageAndBalanceTransferFragment().apply { arguments = intent.extras }
            supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commit()
        }
    }
}
