/*
 * Classifies a contact number as not internal, internal or unknown, each case carrying an integer
 * value.
 */
package com.zalrebex.project.core.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContactNumberInternalStatus {
    notInternalNumber(0),
    internalNumber(1),
    unknownNumber(2);

    private static final EnumEntries<ContactNumberInternalStatus> ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Stored from the constructor, so it stays fixed even if the constants are reordered.
     */
    private final int value;

    ContactNumberInternalStatus(int value) {
        this.value = value;
    }

    public static EnumEntries<ContactNumberInternalStatus> getEntries() {
        return ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }
}
