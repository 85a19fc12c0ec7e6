package com.zalrebex.project.screens.contacts

/**
 * Callback (Boolean) -> Unit for contact delete; invokes view.afterDelete(isSuccess).
 *
 * @property view The fragment view
 */
internal class DeleteContactCallback(private val view: ContactInfoFragmentView) : (Boolean) -> Unit {
    override fun invoke(isSuccess : Boolean) {
        // Passes the delete result through to the view unchanged.
        view.afterDelete(isSuccess)
    }
}
