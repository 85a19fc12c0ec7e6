package com.zalrebex.project.core.model.http

/** The server's answer to a sign-in by e-mail code: the user's id and the device's token. */
class EmailRegistrationResponse(var username: String? = null, var deviceToken: String? = null)
