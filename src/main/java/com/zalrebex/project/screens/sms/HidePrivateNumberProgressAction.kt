/*
 * Hides the SMS screen's private-number progress indicator and removes it from layout.
 */
package com.zalrebex.project.screens.sms

import android.view.View

internal class HidePrivateNumberProgressAction(
    private val screen: ScreenTabSMS,
) : () -> Unit {
    override fun invoke() {
        screen.binding.privateNumberProgress.visibility = View.GONE
    }

}
