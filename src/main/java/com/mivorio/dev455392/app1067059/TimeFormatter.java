/*
 * Static formatters that render positions and durations as m:ss and byte counts through Android's
 * locale-aware file-size formatter.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * The texts the screens show for play positions, durations and download progress.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A play position in milliseconds as m:ss (minutes are not wrapped into hours); below 0 is 0:00. */
    public static String formatPosition(int millis) {
        // Integer division truncates, so 125999 ms is 125 s and shows as "2:05", while 3725000 ms
        // shows as "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A duration in seconds, in the same m:ss form as positions. */
    public static String formatDuration(int seconds) {
        // The seconds are converted to milliseconds as an int, which stays in range up to 2147483
        // seconds.
        return formatPosition(seconds * 1000);
    }

    /** R.string.downloading_x_bytesize with the byte count as a file size. */
    public static String formatBytes(Context context, long bytes, String format) {
        // format must contain a single %s slot, which receives the formatted size.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** R.string.downloading_x_of_y_bytesize with the bytes so far and the total as file sizes. */
    public static String formatBytesProgress(Context context, long bytes, long totalBytes, String format) {
        // format needs two %s slots, filled first with the bytes so far and then with the total.
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Bytes in the unit of the download progress bars (KiB), so that large files fit an int. */
    public static int toKilobytes(long bytes) {
        // Truncates toward zero, so 2200000 bytes gives 2148.
        return (int) (bytes / 1024);
    }
}
