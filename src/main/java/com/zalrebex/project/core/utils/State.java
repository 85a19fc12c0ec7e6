/*
 * Two running states for RepeatingTimer, each holding an integer value.
 */
package com.zalrebex.project.core.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum State {
    suspended(0),
    resumed(1);

    private static final EnumEntries<State> ENTRIES = EnumEntriesKt.enumEntries(values());
    private int value;

    State(int value) {
        this.value = value;
    }

    public static EnumEntries<State> getEntries() {
        return ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Writes to the shared enum constant, so every holder of that case sees the change.
     */
    public final void setValue(int value) {
        this.value = value;
    }
}
