/*
 * A two-step entry whose step and first code live in a ViewModel, so they survive the view being
 * rebuilt. onCreateView reads the code type, builds EnterPassCodeFragmentView, shows the stored
 * step and routes each typed code to onCodeEntered. In the create step a valid code is kept and
 * the view moves to confirm. In the confirm step a mismatch sends the user back to create; a match
 * turns on the code for the type, hides the keypad and goes back.
 */
package com.zalrebex.project.screens.settings.passCode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.zalrebex.project.R
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragmentView.ScreenStep
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragmentView.ScreenType
import com.zalrebex.project.services.PassCodeController

/**
 * Sets a code, typed twice. CODE_TYPE (a ScreenType ordinal) says which code; with
 * CAN_CHANGE_TITLE false the host's title stays. When both entries match, the code is stored and
 * turned on, and the screen closes.
 */
class EnterPassCodeFragment : BaseScreen() {
    private lateinit var viewModel: EnterPassCodeFragmentViewModel
    private lateinit var type: ScreenType

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no arguments or no CODE_TYPE the ordinal is 0, the first ScreenType.
        type = ScreenType.values()[arguments?.getInt(CODE_TYPE) ?: 0]
        // != false means missing arguments or a missing key still set the title; only an explicit
        // false keeps the host's title.
        if (arguments?.getBoolean(CAN_CHANGE_TITLE, true) != false) {
            activity?.setTitle(type.titleId)
        }
        // Scoped to this fragment, so screenStep and passCode outlive a configuration change that
        // rebuilds the view.
        viewModel = ViewModelProvider(this, PassCodeController.getPassCodeViewModelFactory())
            .get(EnterPassCodeFragmentViewModel::class.java)
        val view = EnterPassCodeFragmentView(requireContext())
        // Shows the ViewModel's step rather than always the first, so a rebuilt view resumes at
        // confirm if it was there.
        view.showStep(viewModel.screenStep)
        view.onCodeEntered = { onCodeEntered(view, it) }
        return view
    }

    private fun onCodeEntered(view: EnterPassCodeFragmentView, code: String) {
        if (viewModel.screenStep == ScreenStep.STEP_CREATE) {
            // pass_code_invalid is the fallback; the callback passed to checkPassCodeValidation
            // may replace it with a more specific message before the check returns false.
            var error = R.string.pass_code_invalid
            if (!viewModel.checkPassCodeValidation(code, type) { error = it }) {
                view.showError(error)
                return
            }
            // The first entry is kept so the confirm step can compare against it.
            viewModel.passCode = code
            viewModel.screenStep = ScreenStep.STEP_CONFIRM
            view.showStep(ScreenStep.STEP_CONFIRM)
            return
        }
        // A mismatch restarts from the create step; passCode keeps the old entry until the next
        // valid one replaces it.
        if (code != viewModel.passCode) {
            viewModel.screenStep = ScreenStep.STEP_CREATE
            view.showStep(ScreenStep.STEP_CREATE)
            view.showError(R.string.pass_codes_do_not_match)
            return
        }
        when (type) {
            ScreenType.PASS_CODE -> viewModel.enablePassCode()
            ScreenType.WIPE_CODE -> viewModel.enableWipePassCode()
            ScreenType.HIDE_CONVERSATION_CODE -> {
                // Set from the settings, the code hides no chat yet.
                viewModel.initConversationConfRepository()
                viewModel.enableConversationVisibilityPassCode("")
            }
        }
        // The keypad is hidden before leaving, so it does not stay open over the previous screen.
        hideKeyPad()
        back()
    }

    companion object {
        const val CODE_TYPE = "CODE_TYPE"
        const val CAN_CHANGE_TITLE = "CAN_CHANGE_TITLE"
    }
}
