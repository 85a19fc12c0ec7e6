package com.zalrebex.project.screens.settings.premium

import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.settings.more.settings.LinesListFragment

/** The user's contacts who use the app: the people premium can be given to. */
class GiftPremiumMembersListFragment : LinesListFragment() {
    override val titleId = R.string.gift_premium_text

    override fun load(): ServiceResult<List<String>> = ServiceResult<List<String>>().apply {
        isOk = true
        body = StorageService.getContactsList().filter { it.isInternal }.map { it.displayName ?: "" }
    }
}
