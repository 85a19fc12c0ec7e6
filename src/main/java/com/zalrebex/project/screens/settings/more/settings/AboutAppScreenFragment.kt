/*
 * Supplies the about screen: onCreateView builds an AboutAppScreenLayout from the required
 * context, keeps it in screen and returns it as the fragment's root view, ignoring the inflater
 * and container.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.screens.BaseScreen

class AboutAppScreenFragment : BaseScreen() {

    private var screen: AboutAppScreenLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()
        screen = AboutAppScreenLayout(context)
        return screen
    }

}
