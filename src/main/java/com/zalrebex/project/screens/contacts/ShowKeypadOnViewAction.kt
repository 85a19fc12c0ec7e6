package com.zalrebex.project.screens.contacts

import android.os.Build
import android.view.View
import androidx.fragment.app.FragmentActivity

/**
 * Shows the keypad for the given view: uses showKeyPad on API 31+, else showForceKeypad with the activity.
 *
 * @property view The fragment view
 * @property activity The activity for showForceKeypad (before API 31)
 */
internal class ShowKeypadOnViewAction(private val view: ContactInfoFragmentView, private val activity: FragmentActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        // From API 31 (Android 12) showKeyPad is used; earlier versions go through
        // showForceKeypad, which also takes the activity.
        if (Build.VERSION.SDK_INT >= 31) {
            view.showKeyPad(it, true)
        } else {
            view.showForceKeypad(activity, it)
        }
    }

}
