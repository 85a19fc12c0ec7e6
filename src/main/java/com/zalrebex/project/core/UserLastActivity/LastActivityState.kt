package com.zalrebex.project.core.UserLastActivity

/** A user's presence as the server reports it. */
enum class LastActivityState {
    online,
    offline,
    unavalabile
}
