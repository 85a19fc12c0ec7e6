package com.zalrebex.project.screens.settings.passCode

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.data.passCodeData.PassCodeData
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import kotlinx.coroutines.runBlocking

/**
 * Turns the app's passcode lock on (after the user sets a code of at least four digits) or off,
 * through the pass code store.
 */
class LockPasswordFragment : BaseScreen() {
    private val data = PassCodeData()
    private val repository = PassCodeRepository(data)
    private lateinit var lockSwitch: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        activity?.setTitle(R.string.password_lock_text)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        lockSwitch = SwitchCompat(context).apply {
            id = R.id.pass_code_lock_switch
            setText(R.string.password_lock_text)
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            isChecked = data.passCodeIsEnable()
        }
        lockSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) askForCode() else runBlocking { repository.disablePassCode() }
        }
        root.addView(lockSwitch)
        return root
    }

    private fun askForCode() {
        val input = EditText(requireContext()).apply {
            id = R.id.pass_code_input
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setHint(R.string.enter_pass_code_hint)
        }
        val dialog = AlertDialogUtils.getAlertDialog(requireContext())
            .setTitle(R.string.password_lock_text)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val code = input.text.toString()
                if (code.length < MIN_LENGTH) {
                    lockSwitch.isChecked = false
                    showCustomToast(context, R.string.pass_code_too_short)
                } else {
                    runBlocking {
                        repository.addPassCode(code)
                        repository.enablePassCode()
                    }
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> lockSwitch.isChecked = false }
            .setOnCancelListener { lockSwitch.isChecked = false }
            .create()
        dialog.show()
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    private companion object {
        const val MIN_LENGTH = 4
    }
}
