package com.zalrebex.project.core.data.passCodeData

/** How long after going to the background the app locks itself; stored by ordinal. */
enum class AutoLockAppStatus {
    TURN_OFF,
    AFTER_ONE_MINUTE,
    AFTER_FIVE_MINUTE,
    AFTER_ONE_HOUR,
    AFTER_FIVE_HOUR;

    companion object {
        /** The status stored as id (its ordinal), or null for an unknown id. */
        fun getType(id: Int): AutoLockAppStatus? = values().getOrNull(id)
    }
}
