package com.zalrebex.project.screens

import android.os.Bundle
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView

/** Hosts a contact's info (ContactInfoFragmentView) under the toolbar. */
class ContactInfoActivity : AbstractZangiActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra(FRAGMENT_CLASS, ContactInfoFragmentView::class.java.name)
        super.onCreate(savedInstanceState)
    }
}
