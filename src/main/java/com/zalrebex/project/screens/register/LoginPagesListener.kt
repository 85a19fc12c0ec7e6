package com.zalrebex.project.screens.register

import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.managers.RegistrationAnalyticManager

/** What the login pages ask of their host: the next page, and the account a page has registered. */
interface LoginPagesListener {
    fun showScreen(screen: LoginActivity.ScreenEnum)
    fun setCurrentScreen(screen: LoginActivity.ScreenEnum)
    fun makeAnalyticRequest(type: RegistrationAnalyticManager.RegisterAnalyticType)
    fun setUserData(regionCode: String, countryCode: String, countryName: String, userId: String, email: String,
                    profile: Profile?, networks: List<VirtualNetwork>?)
}
