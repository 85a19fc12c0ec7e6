package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.R
import com.zalrebex.project.screens.BaseScreen

/** The how-to-use page: the ways to reach friends with the app, step by step. */
class HowToUseAppFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.how_to_use_zangi_text)
        return HowToUseAppScreen(requireContext())
    }
}
