package com.zalrebex.project.core.UserLastActivity

/** A user's presence: their number (id) and state. */
class LastActivity(var id: String? = null, var status: LastActivityState = LastActivityState.unavalabile)
