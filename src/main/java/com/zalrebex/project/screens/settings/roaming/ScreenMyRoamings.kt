package com.zalrebex.project.screens.settings.roaming

import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.settings.more.settings.LinesListFragment

/** The user's roaming numbers (calls forwarded abroad), as the app's server keeps them. */
class ScreenMyRoamings : LinesListFragment() {
    override val titleId = R.string.my_free_Roamings

    override fun load() = ZangiHTTPServices.getInstance().getRoamingList(false)
}
