/*
 * Calls updateStealtLayoutState on the fragment when invoked, with no other effect.
 */
package com.zalrebex.project.screens.contacts

internal class StealthLayoutUpdate(
    private val fragment: ContactInfoFragmentView,
) : () -> Unit {
    override operator fun invoke() {
        fragment.updateStealtLayoutState()
    }
}
