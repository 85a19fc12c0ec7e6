package com.zalrebex.project.core.registerDomain

import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.VirtualNetwork

/** What a finished one-tap registration hands to the login screens. */
class RegisterComplete(
    val locationInfo: LocationInfo?,
    val profile: Profile?,
    val userId: String?,
    val virtualNetworkList: List<VirtualNetwork>?
)
