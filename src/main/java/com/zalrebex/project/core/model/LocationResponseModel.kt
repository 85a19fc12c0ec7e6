package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.country.Country

/** The country the server places the user in, and the server's time. */
class LocationResponseModel {
    lateinit var country: Country
    var time: String? = null
}
