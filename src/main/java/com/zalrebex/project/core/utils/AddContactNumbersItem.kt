package com.zalrebex.project.core.utils

/** A number typed on the add-contact screen, with its label's text. */
class AddContactNumbersItem(var number: String, var type: String)
