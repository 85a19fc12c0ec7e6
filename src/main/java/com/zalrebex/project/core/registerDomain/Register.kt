package com.zalrebex.project.core.registerDomain

import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.VirtualNetwork

/**
 * The server's answer to a registration or Google sign-in: the new account's number, e-mail,
 * token, profile and virtual networks. type "blocked" means the device may not register.
 */
class Register(
    var type: String? = null,
    var accessToken: String? = null,
    var profile: Profile? = null,
    var number: String? = null,
    var email: String? = null,
    var networkList: List<VirtualNetwork>? = null
)
