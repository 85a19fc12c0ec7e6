package com.zalrebex.project.screens.settings.more.settings

import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices

/** The numbers the user blocked, as the app's server keeps them. */
class BlockListFragment : LinesListFragment() {
    override val titleId = R.string.block_list

    override fun load() = ZangiHTTPServices.getInstance().getBlockedContacts(false)
}
