/*
 * Click handler that shows the fragment's keypad for the clicked view.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.View

internal class ChatButtonClickKeypadAction(private val fragment: GroupInfoFragmentView) : (View) -> Unit {
    override fun invoke(it: View) {
        // API 31 and above use showKeyPad; older versions use the forced variant with the
        // activity.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            fragment.showKeyPad(it, true)
        } else {
            fragment.showForceKeypad(fragment.activity, it)
        }
    }
}
