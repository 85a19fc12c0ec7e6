package com.zalrebex.project.core.model.sms

/** A link found in a message, with the page title when one was fetched. */
class MessageLink(var uri: String? = null, var title: String? = null)
