package com.zalrebex.project

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.screens.settings.more.settings.AboutAppScreenFragment

/** About the app: its name, version and logo (AboutAppScreenFragment) under a toolbar. */
class WhyZangiFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val toolbar = Toolbar(this).apply {
            id = R.id.toolbar
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTitleTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        root.addView(toolbar)
        root.addView(FrameLayout(this).apply { id = R.id.container_view })
        setContentView(root)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.about_zangi)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container_view, AboutAppScreenFragment()).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
