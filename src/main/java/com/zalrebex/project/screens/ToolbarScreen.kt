package com.zalrebex.project.screens

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/**
 * Sets the activity's content to a column: the app's toolbar (id `toolbar`, the action bar, with a
 * back arrow), then views in order.
 */
fun AppCompatActivity.setContentUnderToolbar(vararg views: View) {
    val root = LinearLayout(this)
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(ContextCompat.getColor(this, R.color.background_color))
    val toolbar = Toolbar(this).apply {
        id = R.id.toolbar
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        setTitleTextColor(ContextCompat.getColor(context, R.color.color_white))
    }
    root.addView(toolbar)
    views.forEach { root.addView(it) }
    setContentView(root)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
}
