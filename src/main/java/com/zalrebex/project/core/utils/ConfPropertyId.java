/*
 * Enumerates three conference properties, each exposing an integer code equal to its declaration
 * position.
 */
package com.zalrebex.project.core.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConfPropertyId {
    mute(0),
    muteAll(1),
    hold(2);

    private static final EnumEntries<ConfPropertyId> ENTRIES = EnumEntriesKt.enumEntries(values());

    ConfPropertyId(int rawValue) {
    }

    public static EnumEntries<ConfPropertyId> getEntries() {
        return ENTRIES;
    }

    /**
     * The ordinal is returned, so reordering the constants changes the codes.
     */
    public final int getRawValue() {
        return ordinal();
    }
}
