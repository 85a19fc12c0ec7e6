/*
 * Reports whether the shared conversation passcode setting is enabled, suspending while it reads.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.services.PassCodeController

internal suspend fun chatButtonClickIsEnable(): Boolean {
    return PassCodeController.conversationConfRepository.isEnableCode()
}
