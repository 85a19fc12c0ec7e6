/*
 * Shows the pass code settings and keeps their switches in step with the view model. onCreateView
 * wires the switches and rows, and onResume reads the stored state back into them each time the
 * screen shows. Turning the lock or wipe switch on enables nothing here: it opens
 * EnterPassCodeFragment with a ScreenType, and the switch reads as on only after onResume finds
 * the code set. Turning a switch off calls the view model's disable method at once. The auto-lock
 * row picks an index into the auto_lock_statuses array, and the view model and the label both use
 * that index.
 */
package com.zalrebex.project.screens.settings.passCode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.passCode.EnterPassCodeFragmentView.ScreenType
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.AlertDialogUtils

/**
 * The pass code settings: the lock on or off, how long the app may stay in the background before
 * it locks itself, the wipe code (premium) and the hidden chats' code. Codes are set on
 * EnterPassCodeFragment.
 */
class LockPasswordFragment : BaseScreen() {
    /**
     * Built with PassCodeController's factory in onCreateView; every listener and onResume read
     * and write through it, so it must be set before any of them runs.
     */
    private lateinit var viewModel: LockPassCodeFragmentViewModel
    private lateinit var lockSwitch: SwitchCompat
    private lateinit var wipeSwitch: SwitchCompat
    private lateinit var autoLockValue: TextView
    /**
     * The block of further lock settings, shown while the lock is on and hidden as soon as it is
     * turned off.
     */
    private lateinit var lockSettings: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.password_lock_text)
        viewModel = ViewModelProvider(this, PassCodeController.getPassCodeViewModelFactory())
            .get(LockPassCodeFragmentViewModel::class.java)
        val root = inflater.inflate(R.layout.lock_password_fragment, container, false)
        lockSwitch = root.findViewById(R.id.pass_code_lock_switch)
        wipeSwitch = root.findViewById(R.id.wipe_code_switch)
        autoLockValue = root.findViewById(R.id.auto_lock_value)
        lockSettings = root.findViewById(R.id.pass_code_settings)
        // A switch turned on stays off until its code is set.
        lockSwitch.setOnClickListener {
            // When the click listener runs, isChecked already holds the state after the tap, so
            // true means the user has just turned the switch on.
            if (lockSwitch.isChecked) {
                lockSwitch.isChecked = false
                openEnterPassCode(ScreenType.PASS_CODE)
            } else {
                // Turning the lock off takes effect immediately, without asking for the current
                // code.
                viewModel.disablePassCodeLock()
                lockSettings.visibility = View.GONE
            }
        }
        wipeSwitch.setOnClickListener {
            // Turning the wipe code off needs no premium check; it is cleared at once.
            if (!wipeSwitch.isChecked) {
                viewModel.disableWipePassCode()
                return@setOnClickListener
            }
            // The switch is reset before either branch, so a user without premium who sees the
            // dialog is left with the switch off.
            wipeSwitch.isChecked = false
            if (PremiumManager.isPremium()) {
                openEnterPassCode(ScreenType.WIPE_CODE)
            } else {
                PremiumManager.showDialogForPremium(activity, R.string.wipe_code_not_premium_alert_text)
            }
        }
        root.findViewById<View>(R.id.auto_lock_row).setOnClickListener { chooseAutoLock() }
        root.findViewById<View>(R.id.hide_conversation_code_row).setOnClickListener {
            openEnterPassCode(ScreenType.HIDE_CONVERSATION_CODE)
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Comparing with true treats a null answer from the view model as off.
        val enabled = viewModel.passCodeLockIsEnable() == true
        lockSwitch.isChecked = enabled
        wipeSwitch.isChecked = viewModel.wipePassCodeIsEnable() == true
        // The stored status is used as an index into auto_lock_statuses, so it must stay within
        // that array, which is the same one the chooser offers.
        autoLockValue.text = resources.getStringArray(R.array.auto_lock_statuses)[viewModel.getAutoLockStatus()]
        lockSettings.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun chooseAutoLock() {
        val dialog = AlertDialogUtils.getAlertDialog(requireContext())
            .setTitle(R.string.auto_lock_text)
            .setSingleChoiceItems(R.array.auto_lock_statuses, viewModel.getAutoLockStatus()) { dialog, which ->
                viewModel.setAutoLockStatus(which)
                // The label is set here because closing the dialog does not go through onResume;
                // which is the index of the tapped item and is stored first.
                autoLockValue.text = resources.getStringArray(R.array.auto_lock_statuses)[which]
                dialog.dismiss()
            }
            .create()
        dialog.show()
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    private fun openEnterPassCode(type: ScreenType) {
        val bundle = Bundle()
        // The type travels as its ordinal, so EnterPassCodeFragment must map it back with the same
        // enum order; reordering ScreenType's constants changes which type a stored int stands
        // for.
        bundle.putInt(EnterPassCodeFragment.CODE_TYPE, type.ordinal)
        screenService.showFragment(EnterPassCodeFragment::class.java, bundle)
    }
}
