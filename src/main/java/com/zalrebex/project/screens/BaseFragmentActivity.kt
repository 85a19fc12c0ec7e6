/*
 * Starts the fragment class named by the FRAGMENT_CLASS extra inside fragment_container, with
 * FRAGMENT_ARGUMENTS as its arguments. Up navigation and permission results are passed on.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import res.IdRes
import res.LayoutRes
import com.zalrebex.project.core.utils.ZangiPermissionUtils

/** Hosts one fragment screen under a toolbar with a back arrow. */
open class BaseFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.base_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(IdRes.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, intent.getStringExtra(FRAGMENT_CLASS)!!)
            fragment.arguments = intent.getBundleExtra(FRAGMENT_ARGUMENTS)
            // commitNow attaches the fragment before onCreate returns.
            supportFragmentManager.beginTransaction().add(IdRes.fragment_container, fragment).commitNow()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the results to ZangiPermissionUtils, for the requests made through it.
        ZangiPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as back.
        onBackPressed()
        return true
    }

    companion object {
        const val FRAGMENT_CLASS = "com.zalrebex.dial.FRAGMENT_CLASS"
        const val FRAGMENT_ARGUMENTS = "com.zalrebex.dial.FRAGMENT_ARGUMENTS"
    }
}
