package com.zalrebex.project.screens.contacts

/**
 * Shows the keypad for the enter ID number edit text.
 *
 * @property view The fragment view containing the enter ID number view
 */
internal class ShowKeyPadAction(private val view: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        view.apply {
            // If enterIdNumberView is null, null is passed as the edit text.
            showKeyPad(enterIdNumberView?.numberEditText, true)
        }
    }
}
