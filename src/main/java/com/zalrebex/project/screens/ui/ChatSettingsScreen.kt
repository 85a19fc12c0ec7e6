/*
 * A vertical layout built in code: a toolbar in the app's main colour with a white title, over a
 * FrameLayout with id container_view that a fragment can be placed into by that id.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/** The chat settings page: a toolbar over the container the settings fragment goes in. */
class ChatSettingsScreen(context: Context) : LinearLayout(context) {
    val toolbar = Toolbar(context).apply {
        // The fixed id lets others find this toolbar by R.id.toolbar.
        id = R.id.toolbar
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        setTitleTextColor(ContextCompat.getColor(context, R.color.color_white))
        setTitle(R.string.chat_settings)
    }

    init {
        orientation = VERTICAL
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // In this vertical layout, the container fills the space left under the toolbar.
        addView(FrameLayout(context).apply { id = R.id.container_view }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
