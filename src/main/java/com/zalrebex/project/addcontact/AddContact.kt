package com.zalrebex.project.addcontact

/** The add-contact flow: what runs once a contact it opened for is saved or deleted. */
object AddContact {
    var completed: (() -> Unit)? = null
}
