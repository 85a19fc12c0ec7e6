package com.zalrebex.project.core.model.contact

/** A contact as a row of a contact picker. */
class ContactWrapper(var contactObj: Contact?)
