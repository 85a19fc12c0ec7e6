/*
 * Sets the block layout's title to the block-contact text, the state in which OnlineStatusUpdate
 * shows statuses.
 */
package com.zalrebex.project.screens.contacts

import res.StringRes

internal class ShowBlockContactTitle(
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override operator fun invoke() {
        fragment.blockContactLayout?.let { fragment.setTitleText(it, StringRes.block_contact) }
    }
}
