package com.zalrebex.project.screens.contacts

/**
 * Creates the chat by delegating to ContactInfoFragmentView.
 *
 * @property view The fragment view
 */
internal class CreateChatAction(private val view: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        // Holds no state of its own; the view performs the whole creation.
        view.createChat()
    }
}
