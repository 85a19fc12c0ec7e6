package com.zalrebex.project.screens.settings.premium

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.BaseScreen

/**
 * The page a premium feature opens for a user without premium: what the feature needed (the
 * "description_text" argument, a string id) and the way to the premium page.
 */
class PremiumOverInfoPage : BaseScreen() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        activity?.setTitle(R.string.premium)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            addView(TextView(context).apply {
                id = R.id.premium_over_info_description
                textSize = 16f
                setText(arguments?.getInt("description_text", R.string.premium_description_text) ?: R.string.premium_description_text)
            })
            addView(Button(context).apply {
                id = R.id.premium_over_info_button
                setText(R.string.premium)
                setOnClickListener { startActivity(Intent(context, PremiumActivity::class.java)) }
            })
        }
    }
}
