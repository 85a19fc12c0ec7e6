package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

/**
 * Returns whether conversation visibility (hide) feature is enabled.
 */
internal suspend fun conversationVisibilityIsEnable(): Boolean {
    // Suspends, so it must be called from a coroutine or another suspend function.
    return PassCodeController.conversationConfRepository.isEnableCode()
}
