/*
 * Shows the user's own internal number: onCreateView builds an AppPrivateNumberScreen and titles
 * the activity toolbar when one is found. It gives the screen the stored number and copies that
 * number to the clipboard when the copy item is tapped.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.BaseScreen
import resources.IdRes
import resources.StringRes

class AppPrivateNumberFragment : BaseScreen() {

    var screen: AppPrivateNumberScreen? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val context = requireContext()
        screen = AppPrivateNumberScreen(context)

        val toolbar = activity?.findViewById<View>(IdRes.toolbar) as? Toolbar
        toolbar?.setTitle(StringRes.title_internal_number)
        // Falls back to an empty string when no value is stored under that key.
        val myNumber = ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null) ?: ""
        screen?.setMyNumber(myNumber)
        screen?.onCopyItemClick {
            // Copies the number captured when the view was created, not a fresh read of the
            // setting.
            CallHelper.CopyToClipboard(requireActivity(), "app_number_text", myNumber)
        }
        return screen
    }

}
