/*
 * Lists two item kinds for premium how-to entries, titles and text, and also exposes them as a
 * Kotlin EnumEntries list.
 */
package com.zalrebex.project.core.data.HowToUsePremiumData;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HowToUsePremiumItemType {
    TITLE_TYPE,
    TEXT_TYPE;

    /**
     * Built once from values(), so getEntries returns the same list instead of cloning the array
     * on each call.
     */
    private static final EnumEntries<HowToUsePremiumItemType> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<HowToUsePremiumItemType> getEntries() {
        return ENTRIES;
    }
}
