/*
 * A vertical column with the description and, below it, the address in the main colour. The
 * address is the application_link string with "/web" appended. A tap on the address opens it with
 * ACTION_VIEW when ZangiNetworkService.isOnline() returns true, and otherwise shows the
 * not_connected toast.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.screens.BaseScreen

/** The app on a computer: where to open it in a browser; a tap on the address opens it here. */
class WebDeskFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        activity?.setTitle(R.string.web_desk_text)
        // Appended as is, so the resource must end without a slash, or the address would hold a
        // double slash.
        val address = getString(R.string.application_link) + "/web"
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        root.setPadding(getDp(16), getDp(24), getDp(16), getDp(16))
        root.addView(TextView(context).apply {
            setText(R.string.web_desk_description)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
        })
        root.addView(TextView(context).apply {
            id = R.id.web_desk_address
            // The same string is shown and opened, so what the user reads is what the browser
            // gets.
            text = address
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            setPadding(0, getDp(16), 0, 0)
            setOnClickListener {
                // Checked before leaving the app, so an offline user gets a toast here instead of
                // a browser error page.
                if (ZangiNetworkService.isOnline()) {
                    // ACTION_VIEW with a parsed Uri lets the system choose which installed app
                    // opens the address.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
                } else {
                    showCustomToast(context, R.string.not_connected)
                }
            }
        })
        return root
    }
}
