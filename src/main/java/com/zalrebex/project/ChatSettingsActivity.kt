/*
 * Hosts the chat settings screen. onCreate builds a ChatSettingsScreen view, uses its toolbar as
 * the action bar with a back arrow, and places a ChatSettingsFragment in the container_view slot.
 * The home arrow closes the activity, and reload recreates it.
 */
package com.zalrebex.project

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.zalrebex.project.screens.settings.more.settings.ChatSettingsFragment
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.ui.ChatSettingsScreen
import res.DrawableRes
import res.IdRes

class ChatSettingsActivity : AppModeNotifierActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = ChatSettingsScreen(this)
        setContentView(screen)
        // Zero for both animation resources turns off the transition as this activity appears.
        overridePendingTransition(0, 0)
        // The toolbar belongs to the screen set just above, so this call must come after
        // setContentView.
        setSupportActionBar(screen.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(ContextCompat.getDrawable(this@ChatSettingsActivity, DrawableRes.ic_arrow_back_white))
        }
        // Replacing rather than adding keeps one fragment in the container, and the commit runs
        // asynchronously.
        supportFragmentManager.beginTransaction().replace(IdRes.container_view, ChatSettingsFragment()).commit()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the activity, and the item is still passed to the superclass
            // afterwards.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilds the screen from scratch by finishing this instance and starting a fresh one, so
     * everything set up in onCreate runs again.
     */
    fun reload() {
        finish()
        startActivity(Intent(this, ChatSettingsActivity::class.java))
    }
}
