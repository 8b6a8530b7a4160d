/*
 * Formats recording durations; hours are not capped at 24, so 90000 seconds gives 25:00:00.
 */
package com.mitabex.drones.tools;

import java.util.Locale;

public class TimeFormater {

    /**
     * Seconds as hh:mm:ss, for example 61 gives 00:01:01.
     */
    public static String showRecordingTimeFormat(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
