package com.garlevel.qatami;

import java.util.Locale;

/**
 * Formats playback times for the controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 3723000 "1:02:03". */
    public static String format(final int ms) {
        final int seconds = Math.max(ms, 0) / 1000;
        final int hours = seconds / 3600;
        final int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
