package com.zalrebex.project.core.model.country

/** A country: ISO code, name and calling code. */
data class Country(val iso: String, val title: String, val code: Int)
