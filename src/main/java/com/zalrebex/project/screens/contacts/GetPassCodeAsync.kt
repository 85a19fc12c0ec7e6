/*
 * Suspends to read the stored pass code from the conversation configuration repository.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

internal suspend fun getPassCodeAsync(): String? =
    PassCodeController.conversationConfRepository.getCodeAsync()
