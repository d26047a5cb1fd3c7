package com.alvetra.utils;

import java.util.Locale;

public class CalendarUtil {

    /**
     * Formats seconds as hours, minutes and seconds, e.g. 3725 as 01:02:05.
     */
    public static String convertSecondsToHourMinutesSeconds(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
