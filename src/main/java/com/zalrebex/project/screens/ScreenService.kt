package com.zalrebex.project.screens

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication

/** Opens the app's screens: a fragment is shown in its own BaseFragmentActivity. */
class ScreenService {
    private val arguments = Bundle()

    /** Values handed from one screen to the next one that is opened. */
    fun getArguments(): Bundle = arguments

    /** Shows the fragment, with bundle as its arguments, over the activity the user sees. */
    @JvmOverloads
    fun showFragment(fragmentClass: Class<out Fragment>, bundle: Bundle? = null) {
        val activity = Engine.getCurrentActivity()
        val intent = Intent(activity ?: MainApplication.mainContext, BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, fragmentClass.name)
        bundle?.let { intent.putExtra(BaseFragmentActivity.FRAGMENT_ARGUMENTS, it) }
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            MainApplication.mainContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
