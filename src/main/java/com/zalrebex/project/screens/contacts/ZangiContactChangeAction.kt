package com.zalrebex.project.screens.contacts

/**
 * Notifies contact list changed with the zangi contact identifier.
 *
 * @property view The fragment view containing the zangi contact
 */
internal class ZangiContactChangeAction(private val view: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        view.apply {
            // If zangiContact is null, null is passed instead of an identifire.
            contactListChanged(zangiContact?.identifire)
        }
    }
}
