/*
 * Lists pin and unpin states, each with an integer code equal to its declaration position.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.EnumCompanion

enum class ZPinnedMessageType(val value: Int) {
    UNPIN(0),
    PIN(1),
    UNPIN_SENT(2),
    PIN_SENT(3),
    UNPIN_RECEIVED(4),
    PIN_RECEIVED(5);

    companion object : EnumCompanion<Int, ZPinnedMessageType>(values()
        .associateBy(ZPinnedMessageType::value)) {

        private val allValues = values()

        /**
         * Indexes by position, so codes must stay 0 to 5 in order; other values throw.
         */
        fun fromValue(value: Int): ZPinnedMessageType = allValues[value]
    }
}
