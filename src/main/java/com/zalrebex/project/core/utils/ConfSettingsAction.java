/*
 * Enumerates the nine actions a conference settings change can carry, such as muting, holding,
 * adding or changing the creator.
 */
package com.zalrebex.project.core.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConfSettingsAction {
    mute(0),
    unMute(1),
    muteAll(2),
    unMuteAll(3),
    cancel(4),
    add(5),
    changeCreator(6),
    hold(7),
    unHold(8);

    private static final EnumEntries<ConfSettingsAction> ENTRIES = EnumEntriesKt.enumEntries(values());

    ConfSettingsAction(int rawValue) {
    }

    public static EnumEntries<ConfSettingsAction> getEntries() {
        return ENTRIES;
    }

    /**
     * Codes are ordinals, 0 to 8 in declaration order.
     */
    public final int getRawValue() {
        return ordinal();
    }
}
