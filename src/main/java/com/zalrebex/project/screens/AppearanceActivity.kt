package com.zalrebex.project.screens

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.sms.AppModeNotifierActivity

/** The app's appearance: light, dark or as the system is; the screens follow the choice at once. */
class AppearanceActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.background_color))
        val toolbar = Toolbar(this).apply {
            id = R.id.toolbar
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTitleTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        val modes = listOf(
            Triple(R.id.appearance_system, R.string.appearance_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
            Triple(R.id.appearance_light, R.string.appearance_light, AppCompatDelegate.MODE_NIGHT_NO),
            Triple(R.id.appearance_dark, R.string.appearance_dark, AppCompatDelegate.MODE_NIGHT_YES)
        )
        val group = RadioGroup(this)
        group.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        modes.forEach { (id, text, _) -> group.addView(RadioButton(this).apply { this.id = id; setText(text) }) }
        group.check(modes.first { it.third == getAppMode() }.first)
        group.setOnCheckedChangeListener { _, checkedId ->
            val mode = modes.first { it.first == checkedId }.third
            setAppMode(mode)
            AppCompatDelegate.setDefaultNightMode(mode)
            delegate.localNightMode = mode
        }
        root.addView(toolbar)
        root.addView(group)
        setContentView(root)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.appearance)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
