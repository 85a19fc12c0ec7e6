/*
 * Sets the block layout's title to the unblock-contact text, which makes OnlineStatusUpdate skip
 * status updates.
 */
package com.zalrebex.project.screens.contacts

import res.StringRes

internal class ShowUnblockContactTitle(
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override operator fun invoke() {
        fragment.blockContactLayout?.let { fragment.setTitleText(it, StringRes.unblock_contact) }
    }
}
