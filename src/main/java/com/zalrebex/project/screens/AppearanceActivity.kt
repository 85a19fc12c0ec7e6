/*
 * Lets the user pick the night mode from three radio buttons. The choice is saved with setAppMode
 * and applied both app-wide and to this screen straight away.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.sms.AppModeNotifierActivity

/** The app's appearance: light, dark or as the system is; the screens follow the choice at once. */
class AppearanceActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each entry holds a button's view id, its label and the AppCompat night mode it stands
        // for.
        val modes = listOf(
            Triple(R.id.appearance_system, R.string.appearance_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
            Triple(R.id.appearance_light, R.string.appearance_light, AppCompatDelegate.MODE_NIGHT_NO),
            Triple(R.id.appearance_dark, R.string.appearance_dark, AppCompatDelegate.MODE_NIGHT_YES)
        )
        val group = RadioGroup(this)
        group.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        modes.forEach { (id, text, _) -> group.addView(RadioButton(this).apply { this.id = id; setText(text) }) }
        // getAppMode() must return one of these three modes, otherwise first throws
        // NoSuchElementException.
        group.check(modes.first { it.third == getAppMode() }.first)
        group.setOnCheckedChangeListener { _, checkedId ->
            val mode = modes.first { it.first == checkedId }.third
            setAppMode(mode)
            AppCompatDelegate.setDefaultNightMode(mode)
            // Applied to this activity's own delegate as well as app-wide, so this screen switches
            // too.
            delegate.localNightMode = mode
        }
        setContentUnderToolbar(group)
        setTitle(R.string.appearance)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
