/*
 * Singleton that checks whether a phone number begins with one of a fixed list of prefixes, either
 * bare or after a plus sign.
 */
package com.zalrebex.project.core.utils;


import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ContactNumberUtils {
    public static final ContactNumberUtils INSTANCE = new ContactNumberUtils();
    private static final List<String> validatedNumbers = CollectionsKt.listOf(
            "87",
            "10"
    );

    private ContactNumberUtils() {
    }

    public final List<String> getValidatedNumbers() {
        return validatedNumbers;
    }

    /**
     * Null gives false; otherwise, for example, "+8712" matches via "+87" and "1087" via "10", but
     * "0871" matches nothing.
     */
    public final boolean isDummyNumber(String number) {
        if (number == null) {
            return false;
        }
        for (String str : validatedNumbers) {
            if (StringsKt.startsWith(number, str, false) || StringsKt.startsWith(number, "+" + str, false)) {
                return true;
            }
        }
        return false;
    }
}
