/*
 * Fetches the stored passcode from the shared repository, suspending while it reads; the result
 * may be null.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.services.PassCodeController

internal suspend fun chatButtonClickPassCode(): String? {
    return PassCodeController.conversationConfRepository.getCodeAsync()
}
