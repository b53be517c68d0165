package com.obronix.android.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Timestamp and weekday helpers. App timestamps are epoch seconds.
 */
public class DateManager {
    private static final String[] ENGLISH_WEEKDAYS = {"Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri"};
    private static final String[] PERSIAN_WEEKDAYS = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};

    public static Date getDateFromTimestamp(TimeZone timeZone, long timestamp) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timestamp * 1000);
        return calendar.getTime();
    }

    /**
     * Takes the text of Date.toString(), which starts with the English weekday abbreviation.
     */
    public static String getWeekDayPersianName(String dateString) {
        for (int i = 0; i < ENGLISH_WEEKDAYS.length; i++) {
            if (dateString.startsWith(ENGLISH_WEEKDAYS[i]))
                return PERSIAN_WEEKDAYS[i];
        }
        return "";
    }
}
