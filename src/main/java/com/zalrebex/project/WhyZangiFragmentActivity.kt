package com.zalrebex.project

import android.os.Bundle
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.settings.more.settings.AboutAppScreenFragment

/** About the app: its name, version and logo (AboutAppScreenFragment) under a toolbar. */
class WhyZangiFragmentActivity : BaseFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra(FRAGMENT_CLASS, AboutAppScreenFragment::class.java.name)
        super.onCreate(savedInstanceState)
        setTitle(R.string.about_zangi)
    }
}
