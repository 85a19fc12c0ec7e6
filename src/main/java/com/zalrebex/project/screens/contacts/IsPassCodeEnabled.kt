/*
 * Suspends to ask the conversation configuration repository whether a pass code is enabled.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.services.PassCodeController

internal suspend fun isPassCodeEnabled(): Boolean = PassCodeController.conversationConfRepository.isEnableCode()
