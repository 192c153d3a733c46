/*
 * Formats playback times for display in a single stateless helper.
 */
package com.jacobsmedia.util;

import java.util.Locale;

/**
 * Text formats shared by the players.
 */
public class Formats {

    /**
     * Formats a duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on, e.g. 65000
     * gives "1:05" and 3723000 gives "1:02:03". Negative values count as 0.
     */
    public static String formatTime(long ms) {
        // Integer division drops the remainder, so 59999 ms gives "0:59"; Locale.US keeps ASCII
        // digits whatever the device locale.
        long totalSeconds = Math.max(ms, 0) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
