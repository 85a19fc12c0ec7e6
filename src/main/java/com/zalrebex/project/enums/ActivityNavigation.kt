package com.zalrebex.project.enums

/** Where the app goes once a flow (such as setting the password) has finished. */
enum class ActivityNavigation {
    SHOW_HOME_SCREEN
}
