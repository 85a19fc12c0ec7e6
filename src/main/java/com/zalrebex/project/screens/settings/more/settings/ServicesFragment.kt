package com.zalrebex.project.screens.settings.more.settings

import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices

/** The services the user joined, as the app's server keeps them. */
class ServicesFragment : LinesListFragment() {
    override val titleId = R.string.servics

    override fun load() = ZangiHTTPServices.getInstance().getJoinedServices(false)
}
