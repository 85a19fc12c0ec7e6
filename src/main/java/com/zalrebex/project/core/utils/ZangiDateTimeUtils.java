/*
 * Formats timestamps for display and parses date text, using the language code from
 * ZangiConfigurationService and Android's 12/24-hour setting. getDateForConversationHistory shows
 * a time of day, a localized weekday from getDayOfWeek, or a short date depending on age, while
 * getRecentInfoTDateAndTime always joins date and time. Both overwrite the shared static date and
 * df fields before formatting. parseDate returns the current time instead of failing.
 */
package com.zalrebex.project.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import resources.StringRes;

public class ZangiDateTimeUtils {
    private static final String TAG = "ZangiDateTimeUtils";
    /**
     * Default pattern for now() and for parseDate when no format is passed; its locale is fixed
     * when the class loads.
     */
    static final DateFormat sDefaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Holds the message time so its weekday can be read.
     */
    protected static Calendar sCalendar = Calendar.getInstance();
    /**
     * Set to the timestamp being formatted by each display method.
     */
    static Calendar date = new GregorianCalendar();
    /**
     * Reset to the current time on each getDateForConversationHistory call.
     */
    static final Calendar today = Calendar.getInstance();
    static final Calendar yesterday = new GregorianCalendar();
    /**
     * Replaced on each display call with a pattern in the configured language: dd.MM.yy for
     * conversations, dd/MM/yy for recent info.
     */
    static DateFormat df = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    /**
     * With a 24-hour setting, a message from earlier today gives HH:mm, one three days old gives
     * its weekday name, and one ten days old, or any future time, gives dd.MM.yy.
     */
    public static String getDateForConversationHistory(long timeMillis, Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat;
        String string1 = ZangiConfigurationService.INSTANCE.getString(Constants.LANGUAGE_CODE, "default");
        Locale locale = new Locale(string1);

        df = new SimpleDateFormat("dd.MM.yy", locale);
        date.setTime(new Date(timeMillis));
        yesterday.setTime(new Date(currentTimeMillis - 86400000));
        today.setTimeInMillis(currentTimeMillis);
        // Message age in ms; it is negative for future timestamps, which therefore skip the recent
        // branch.
        long dateForComparing = (currentTimeMillis - timeMillis);
        // within the last six days: show the time for today, otherwise the day of the week
        if (dateForComparing >= 0 && dateForComparing < 518400000) {
            sCalendar.setTimeInMillis(timeMillis);
            // isToday checks against the current clock; isSameDay compares with the calendar
            // reset to the current time above.
            if (DateUtils.isToday(timeMillis) || isSameDay(date, today)) {
                // Android's time_12_24 system setting; only "12" picks h:mm a, and null or any
                // other value picks HH:mm.
                string1 = Settings.System.getString(context.getContentResolver(), "time_12_24");
                if (string1 != null && string1.equals("12")) {
                    simpleDateFormat = new SimpleDateFormat("h:mm a", locale);
                } else {
                    simpleDateFormat = new SimpleDateFormat("HH:mm", locale);
                }
                return simpleDateFormat.format(date.getTime());
            }
            return getDayOfWeek(sCalendar.get(Calendar.DAY_OF_WEEK));
        }
        try {
            return df.format(date.getTime());
        } catch (Exception e) {
            // Failures are logged and give an empty string instead of an exception.
            Log.e(TAG, "crash in Data formatter " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns the date as dd/MM/yy, a space, a comma, a space and the time, with HH:mm or h:mm a
     * chosen from the system 12/24-hour setting; any exception is logged and gives an empty
     * string.
     */
    public static String getRecentInfoTDateAndTime(long timeMillis, Context context) {
        try {
            String str;
            String string1 = ZangiConfigurationService.INSTANCE.getString(Constants.LANGUAGE_CODE, "default");
            Locale locale = new Locale(string1);
            df = new SimpleDateFormat("dd/MM/yy", locale);
            date.setTime(new Date(timeMillis));
            DateFormat timeFormat;
            string1 = Settings.System.getString(context.getContentResolver(), "time_12_24");
            if (string1 != null && string1.equals("12")) {
                // Both branches share this template; only the time pattern differs.
                str = "%s %s %s";
                timeFormat = new SimpleDateFormat("h:mm a", locale);
            } else {
                str = "%s %s %s";
                timeFormat = new SimpleDateFormat("HH:mm", locale);
            }
            return String.format(str, df.format(date.getTime()), ",",
                    timeFormat.format(date.getTime()));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Compares day, month and year only, each read in its own Calendar's time zone, so the times
     * of day are ignored.
     */
    public static boolean isSameDay(Calendar calendar, Calendar calendar2) {
        return calendar.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH) &&
                calendar.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    /**
     * pattern is a SimpleDateFormat pattern; an invalid pattern throws IllegalArgumentException.
     */
    public static String now(String pattern) {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Uses the given format or sDefaultDateFormat; text rejected by isNullOrEmpty or unparseable
     * text yields a new Date of the current moment, and DateFormat.parse may accept text with
     * trailing characters.
     */
    public static Date parseDate(String text, DateFormat dateFormat) {
        if (!ZangiStringUtils.isNullOrEmpty(text)) {
            try {
                if (dateFormat == null) {
                    dateFormat = sDefaultDateFormat;
                }
                return dateFormat.parse(text);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return new Date();
    }

    public static String now() {
        Calendar calendar = Calendar.getInstance();
        return sDefaultDateFormat.format(calendar.getTime());
    }

    public static Date parseDate(String str) {
        return parseDate(str, null);
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value, SUNDAY (1) to SATURDAY (7), to its name from a context
     * switched to the configured language or, for "default", to the system locale; other numbers
     * give an empty string.
     */
    public static String getDayOfWeek(int dayOfWeek) {
        Context contextSetLocale;
        String string1 = ZangiConfigurationService.INSTANCE.getString(
                Constants.LANGUAGE_CODE, "default");
        if (!string1.equals("default")) {
            contextSetLocale = SystemServiceManager.INSTANCE.setLocale(
                    MainApplication.Companion.getMainContext(), string1, null);
        } else {
            contextSetLocale = SystemServiceManager.INSTANCE.setLocale(
                    MainApplication.Companion.getMainContext(), Resources.getSystem().getConfiguration().locale.getLanguage(),
                    Resources.getSystem().getConfiguration().locale);
        }
        // Falls back to the application context when setLocale returns none.
        if (contextSetLocale == null) {
            contextSetLocale = MainApplication.Companion.getMainContext();
        }
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return contextSetLocale.getResources().getString(StringRes.day_sunday);
            case Calendar.MONDAY:
                return contextSetLocale.getString(StringRes.day_monday);
            case Calendar.TUESDAY:
                return contextSetLocale.getString(StringRes.day_tuesday);
            case Calendar.WEDNESDAY:
                return contextSetLocale.getString(StringRes.day_wednesday);
            case Calendar.THURSDAY:
                return contextSetLocale.getString(StringRes.day_thursday);
            case Calendar.FRIDAY:
                return contextSetLocale.getString(StringRes.day_friday);
            case Calendar.SATURDAY:
                return contextSetLocale.getString(StringRes.day_saturday);
            default:
                return "";
        }
    }
}
