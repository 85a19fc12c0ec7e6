package com.zalrebex.project.utils;

import android.content.Context;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.ZangiDateTimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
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

    /** The day header of a chat for a time: "Today", "Yesterday", else the date. */
    public static String getDateForRecentHistory(Context context, long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        if (ZangiDateTimeUtils.isSameDay(day, today)) {
            return context.getString(R.string.conversation_today);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (ZangiDateTimeUtils.isSameDay(day, today)) {
            return context.getString(R.string.conversation_yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time));
    }

    /** The month header of the shared-media grid for a time, e.g. "December 2026". */
    public static String getDateWithMonthNameForSharedItems(long time) {
        return new java.text.SimpleDateFormat("LLLL yyyy", java.util.Locale.getDefault()).format(new Date(time));
    }
}
