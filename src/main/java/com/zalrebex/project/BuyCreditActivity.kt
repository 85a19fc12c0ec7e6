package com.zalrebex.project

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.screens.GooglePlayAddCreditView

/**
 * Adding credit: the amounts to choose from under the app bar. Credit is bought through the
 * store's billing, which this build does not have, so the add button stays hidden.
 */
class BuyCreditActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = RelativeLayout(this)
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.background_color))
        val toolbar = Toolbar(this).apply {
            id = R.id.appbar_id
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTitleTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        root.addView(toolbar, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
        root.addView(GooglePlayAddCreditView(this))
        setContentView(root)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.title_balance_more)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
