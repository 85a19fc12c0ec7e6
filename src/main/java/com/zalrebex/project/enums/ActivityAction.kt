/*
 * Enumerates activity actions with integer values matching their declaration order, and maps an
 * ordinal back through a cached values() array.
 */
package com.zalrebex.project.enums

enum class ActivityAction(val value: Int) {
    ACTION_NONE(0),
    ACTION_RESTORE_LAST_STATE(1),
    ACTION_SHOW_AVSCREEN(2),
    ACTION_SHOW_CONTSHARE_SCREEN(3),
    ACTION_SHOW_SMS(4),
    ACTION_SHOW_CHAT_SCREEN(5),
    ACTION_SHOW_HOME1_SCREEN(6),
    ACTION_SHOW_MISSED_CALL(7),
    ACTION_SHOW_VIRTUAL_NETWORK_SCREEN(8),
    ACTION_SHOW_SERVICES_SCREEN(9),
    ACTION_SHOW_SIGN_IN_TO_ANOTHER_ACCOUNT(10);

    companion object {

        private val allValues = values()

        /**
         * Out-of-range ordinals, such as 11 or -1, throw ArrayIndexOutOfBoundsException.
         */
        fun fromOrdinal(ordinal: Int): ActivityAction {
            return allValues[ordinal]
        }
    }
}
