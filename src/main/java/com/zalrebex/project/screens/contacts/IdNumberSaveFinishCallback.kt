/*
 * Closes the conversation screen on the main thread when the boolean result is true; false does
 * nothing.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal object IdNumberSaveFinishCallback : (Boolean) -> Unit {
    override operator fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            mainThread(FinishConversationAction)
        }
    }
}
