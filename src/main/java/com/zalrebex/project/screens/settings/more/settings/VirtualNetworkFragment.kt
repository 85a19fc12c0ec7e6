package com.zalrebex.project.screens.settings.more.settings

import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices

/** The virtual networks the user joined, as the app's server keeps them. */
class VirtualNetworkFragment : LinesListFragment() {
    override val titleId = R.string.virtual_network

    override fun load() = ZangiHTTPServices.getInstance().getJoinedNetworks(false)
}
