package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.enums.ActivityAction
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType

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

    /**
     * Shows the fragment in the activity intent starts (a BaseFragmentActivity), from activity
     * when there is one; without animate the screen appears at once.
     */
    fun showFragment(fragmentClass: Class<out Fragment>, intent: Intent, activity: Activity?, animate: Boolean) {
        intent.putExtra(BaseFragmentActivity.FRAGMENT_CLASS, fragmentClass.name)
        if (activity != null) {
            activity.startActivity(intent)
            if (!animate) {
                activity.overridePendingTransition(0, 0)
            }
        } else {
            MainApplication.mainContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Shows the call screen (CallingFragmentActivity) for the call in progress. */
    fun showCallScreen() {
        val activity = Engine.getCurrentActivity()
        val intent = Intent(activity ?: MainApplication.mainContext, CallingFragmentActivity::class.java)
            .putExtra("action", ActivityAction.ACTION_SHOW_AVSCREEN.ordinal)
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            MainApplication.mainContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Opens the app's gallery for fragment to pick a photo for destination; the path of the picked
     * photo comes back to fragment's onActivityResult under requestCode.
     */
    fun openZangiFileGalleryActivityForResult(fragment: Fragment, destination: DestinationType, requestCode: Int, arguments: Bundle?) {
        val intent = Intent(fragment.requireContext(), ZangiFileGalleryActivity::class.java)
            .putExtra(ZangiFileGalleryActivity.DESTINATION, destination.name)
        arguments?.let { intent.putExtras(it) }
        fragment.startActivityForResult(intent, requestCode)
    }
}
