/*
 * Click handler that forwards to the fragment's add-member routine.
 */
package com.zalrebex.project.screens.sms.groupchat

internal class CreateAddMemberAction(private val fragment: GroupInfoFragmentView) : () -> Unit {
    override fun invoke() {
        fragment._addGroupMemberClick()
    }
}
