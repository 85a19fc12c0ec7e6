package com.zalrebex.project.utils;

import java.util.TimeZone;

/** Dates for the chat lists, in the device's current time zone. */
public class DateTimeUtils {

    /**
     * Takes up the device's time zone again after a date, time or time-zone change, so the
     * calendars made from now on use it.
     */
    public static void updateCalendars() {
        TimeZone.setDefault(null);
    }
}
