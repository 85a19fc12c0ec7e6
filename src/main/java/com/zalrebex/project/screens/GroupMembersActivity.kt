/*
 * Opens a group chat's info screen by naming GroupInfoFragmentView in the intent's FRAGMENT_CLASS
 * extra and leaving the rest to AbstractZangiActivity.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView

/** Hosts a group chat's info (GroupInfoFragmentView) under the toolbar. */
class GroupMembersActivity : AbstractZangiActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra goes in before super.onCreate runs, so the base class already finds it there.
        intent.putExtra(FRAGMENT_CLASS, GroupInfoFragmentView::class.java.name)
        super.onCreate(savedInstanceState)
    }
}
