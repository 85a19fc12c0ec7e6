/*
 * Checks a candidate pass code for the enter-code screen, then stores it as the pass code, the
 * wipe code or a per-conversation visibility code. Each enable method writes the passCode field,
 * so callers set it first; screenStep and passCode hold screen state between steps.
 * enableConversationVisibilityPassCode writes nothing unless initConversationConfRepository ran
 * earlier, because its repository stays null until then.
 */
package com.zalrebex.project.screens.settings.passCode

import com.zalrebex.project.PassCodeViewModel
import com.zalrebex.project.R
import com.zalrebex.project.core.data.conversationVisibilityData.ConversationVisibilityRepository
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository
import com.zalrebex.project.services.PassCodeController
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class EnterPassCodeFragmentViewModel(repository: PassCodeRepository) : PassCodeViewModel(repository) {
    var screenStep = EnterPassCodeFragmentView.ScreenStep.STEP_CREATE
    var passCode: String? = null
    private var conversationConfRepository: ConversationVisibilityRepository? = null

    // True when the given code equals the stored pass code
    private fun checkWipeIsPassCodeOrNo(code: String): Boolean {
        // Blocks the calling thread until the stored code is read; with a null repository the
        // right side is null, so the result is false.
        return code == runBlocking { repository?.getPassCode() }
    }

    fun checkPassCodeValidation(
        code: String?,
        type: EnterPassCodeFragmentView.ScreenType,
        callBack: (Int) -> Unit,
    ): Boolean {
        if (code.isNullOrEmpty()) {
            return false
        }

        // Besides empty input, any code containing "%" is rejected without calling the callback.
        if (code != null && (code.isEmpty() || code.contains("%"))) {
            return false
        }

        // A wipe code equal to the stored pass code is refused: with pass code 1234, entering 1234
        // here sends the error string id to callBack and returns false.
        if (type == EnterPassCodeFragmentView.ScreenType.WIPE_CODE) {
            val isPassCode = checkWipeIsPassCodeOrNo(code)
            if (isPassCode) {
                callBack(R.string.cant_set_wipe_code_error_message)
                return false
            }
        }
        return true
    }

    fun enablePassCode() {
        // One coroutine enables the flag and then stores the code, so the two writes keep this
        // order.
        GlobalScope.launch {
            repository?.enablePassCode()
            repository?.addPassCode(passCode)
        }
    }

    fun enableWipePassCode() {
        GlobalScope.launch {
            repository?.enableWipePassCode()
            repository?.addWipePassCode(passCode)
        }
    }

    fun initConversationConfRepository() {
        conversationConfRepository = PassCodeController.conversationConfRepository
    }

    fun enableConversationVisibilityPassCode(jid: String) {
        GlobalScope.launch {
            conversationConfRepository?.setEnableAsync(true)
            conversationConfRepository?.setCode(passCode)
            conversationConfRepository?.setVisibilityStatus(jid)
        }
    }
}
