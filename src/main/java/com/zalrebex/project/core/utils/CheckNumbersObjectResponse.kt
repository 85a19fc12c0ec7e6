package com.zalrebex.project.core.utils

/** One number of the server's check-numbers answer. */
class CheckNumbersObjectResponse(item: Map<String, Any?>) {
    val registered = item["registered"] == true
    val fullNumber = item["fullNumber"] as String?
    val email = item["email"] as String?
    /** The user's profile (firstName, lastName, img) when the number is a user's. */
    val profileInfo = item["profileInfo"] as Map<*, *>?
}
