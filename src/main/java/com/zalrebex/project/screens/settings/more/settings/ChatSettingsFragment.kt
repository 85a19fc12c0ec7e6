/*
 * Builds two switch rows in code. Each shows a stored value and writes the new value back as soon
 * as it is toggled, with no save step. The two values live in different stores: the chat sound
 * goes through StorageService as a text setting, and GIF autoplay goes to a private
 * SharedPreferences file. Both count as on when nothing is stored yet.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.BaseScreen

/**
 * The chat settings: sounds inside an open chat (CHAT_SOUND, read by the chat) and GIFs playing
 * by themselves (read by the shared media list).
 */
class ChatSettingsFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        root.addView(switchRow(R.id.chat_sounds_switch, R.string.chat_sounds_text,
            StorageService.getBooleanSetting(CHAT_SOUND, true)) { StorageService.setSettings(CHAT_SOUND, it.toString()) })
        val gifs = context.getSharedPreferences(GIF_PREFERENCES, Context.MODE_PRIVATE)
        root.addView(switchRow(R.id.gif_autoplay_switch, R.string.gif_autoplay_text,
            gifs.getBoolean(GIF_AUTOPLAY, true)) { gifs.edit().putBoolean(GIF_AUTOPLAY, it).apply() })
        return root
    }

    private fun switchRow(id: Int, title: Int, checked: Boolean, onChange: (Boolean) -> Unit) = SwitchCompat(requireContext()).apply {
        this.id = id
        setText(title)
        textSize = 16f
        setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        // The stored value is set before the listener is attached, so showing it does not write it
        // back.
        isChecked = checked
        setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
    }

    private companion object {
        /**
         * The chat and the shared media list read these key strings, so changing one loses the
         * stored value.
         */
        const val CHAT_SOUND = "com.zalrebex.dial.CHAT_SOUND"
        const val GIF_PREFERENCES = "GIF_SHARED_PREFERENCES_KEY"
        const val GIF_AUTOPLAY = "GIF_SHARED_PREFERENCES_AUTOPLAY_KEY"
    }
}
