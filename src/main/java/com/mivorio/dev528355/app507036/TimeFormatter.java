package com.mivorio.dev528355.app507036;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as the screens show it: "m:ss", or
 * "h:mm:ss" from one hour on. A negative time shows as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
