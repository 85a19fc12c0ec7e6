package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

/**
 * Returns the conversation visibility (hide) passcode. Suspend function.
 */
internal suspend fun conversationVisibilityPassCode(): String? {
    // May return null, so callers must handle an absent passcode.
    return PassCodeController.conversationConfRepository.getCodeAsync()
}
