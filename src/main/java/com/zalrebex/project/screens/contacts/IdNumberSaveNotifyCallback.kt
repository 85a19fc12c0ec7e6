/*
 * Forwards a boolean result to the main thread, where IdNumberSaveNotifyResult runs the completion
 * and refreshes the contact list.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal class IdNumberSaveNotifyCallback(
    private val completion: (Boolean) -> Unit,
    private val fragment: ContactInfoFragmentView,
) : (Boolean) -> Unit {
    override operator fun invoke(isSuccess: Boolean) {
        mainThread(IdNumberSaveNotifyResult(completion, isSuccess, fragment))
    }
}
