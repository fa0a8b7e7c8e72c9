/*
 * Static helpers that format a playing time from milliseconds or seconds, render byte counts into
 * caller-given format strings with the platform's short file sizes, and convert bytes to
 * kilobytes.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/** Playing times as m:ss (h:mm:ss from an hour on) and download sizes. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * 90000 gives "1:30"; 3723000 gives 3723 seconds, so hours 1, minutes 62 % 60 = 2, seconds 3,
     * and "1:02:03". Locale.US keeps the digits ASCII whatever the device language.
     */
    public static String formatMillis(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatSeconds(long seconds) {
        return formatMillis(seconds * 1000);
    }

    /** format takes the received size. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** format takes the received size, then the total. */
    public static String formatBytes(Context context, long bytes, long totalBytes, String format) {
        // Both sizes use the short file size form, so received and total are rounded alike.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static int toKilobytes(long bytes) {
        // Division truncates: 1536 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
