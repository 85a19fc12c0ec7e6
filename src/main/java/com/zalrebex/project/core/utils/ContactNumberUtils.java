package com.zalrebex.project.core.utils;

import fd.o_2;

import java.util.List;

import zd.g_2;

public final class ContactNumberUtils {
    public static final ContactNumberUtils INSTANCE = new ContactNumberUtils();
    private static final List<String> validatedNumbers = o_2.f(
            "87",
            "10"
    );

    private ContactNumberUtils() {
    }

    public final List<String> getValidatedNumbers() {
        return validatedNumbers;
    }

    /**
     * Null returns false. Each listed entry is tried both bare and with a leading "+", and the
     * first match returns true.
     */
    public final boolean isDummyNumber(String number) {
        if (number == null) {
            return false;
        }
        for (String str : validatedNumbers) {
            if (g_2.x(number, str, false, 2, null) || g_2.x(number, "+" + str, false, 2, null)) {
                return true;
            }
        }
        return false;
    }
}
