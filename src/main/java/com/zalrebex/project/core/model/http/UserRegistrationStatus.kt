package com.zalrebex.project.core.model.http

/** The server's answer on a number or e-mail: its region and whether it has an account and password. */
class UserRegistrationStatus(
    var regionCode: String? = null,
    var userExist: Boolean? = null,
    var passwordExist: Boolean? = null
)
