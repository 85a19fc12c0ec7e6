/*
 * Forwards a boolean save result to the main thread, where SaveIdNumberResult runs the completion
 * and, on success, reloads the contact.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal class SaveIdNumberCallback(
    private val completion: (Boolean) -> Unit,
    private val fragment: ContactInfoFragmentView,
) : (Boolean) -> Unit {
    override operator fun invoke(isSuccess: Boolean) {
        mainThread(SaveIdNumberResult(completion, isSuccess, fragment))
    }
}
