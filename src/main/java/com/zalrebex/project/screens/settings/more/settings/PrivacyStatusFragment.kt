/*
 * The whole screen is one RadioGroup with two buttons. The starting check comes from the stored
 * SHOW_ONLINE_STATUS. Every later change stores "true" for everybody or "false" for nobody, then
 * calls MessagingService.sendShowOnlineStatus().
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.BaseScreen

/** Who sees that the user is online: everybody or nobody (SHOW_ONLINE_STATUS). */
class PrivacyStatusFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        activity?.setTitle(R.string.last_seen_and_online_text)
        val group = RadioGroup(context)
        group.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        group.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        val everybody = RadioButton(context).apply { id = R.id.privacy_status_everybody; setText(R.string.everybody_text) }
        val nobody = RadioButton(context).apply { id = R.id.privacy_status_nobody; setText(R.string.nobody_text) }
        group.addView(everybody)
        group.addView(nobody)
        // The StorageService setting wins; the ZangiConfigurationService value, itself defaulting
        // to true, is only passed as the fallback.
        val shown = StorageService.getBooleanSetting("SHOW_ONLINE_STATUS", ZangiConfigurationService.getBoolean("SHOW_ONLINE_STATUS", true))
        // Checked before the listener is attached, so setting the starting state neither stores
        // nor sends anything.
        group.check(if (shown) everybody.id else nobody.id)
        group.setOnCheckedChangeListener { _, checkedId ->
            StorageService.setSettings("SHOW_ONLINE_STATUS", (checkedId == everybody.id).toString())
            // Sent after the new value is stored, on every change of the checked button.
            MessagingService.sendShowOnlineStatus()
        }
        return group
    }
}
