/*
 * Static text helpers for the player and download screens. Times go through formatDuration, and
 * byte counts go through Android's Formatter, whose units follow the context's locale.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in milliseconds as "m:ss"; a negative one as "0:00". */
    public static String formatTime(int ms) {
        // Partial seconds are dropped, e.g. 61999 ms gives 61 s, shown as "1:01".
        return formatDuration(Math.max(ms, 0) / 1000);
    }

    /** A length in seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int seconds) {
        seconds = Math.max(seconds, 0);
        int hours = seconds / 3600;
        // Minutes wrap at 60 when hours are shown, e.g. 3725 s gives 1 h, 2 min and 5 s, shown as
        // "1:02:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** format (two %s) filled with the two byte counts as sizes, e.g. "1.2 MB of 3.4 MB". */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        // The format's placeholders are filled in order: done first, then total.
        return String.format(format, Formatter.formatFileSize(context, doneBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** format (one %s) filled with the byte count as a size. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes in whole kilobytes, so that file sizes fit a ProgressBar's int. */
    public static int toKilobytes(long bytes) {
        // Truncates toward zero, e.g. 1500 bytes give 1.
        return (int) (bytes / 1024);
    }
}
