/*
 * Formats durations, percentages and byte counts as display strings. Byte formatting picks the
 * largest unit in UNIT_SIZES that the total reaches. Its label comes from the bytesizes string
 * array when that has at least five entries, and otherwise from UNIT_NAMES at the same index.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.res.Resources;

/**
 * Miscellaneous utilities for text formatting.
 */
public final class FormatUtils {
    /**
     * Ordered largest first, so the scan stops at the biggest unit that fits. Each index lines up
     * with UNIT_NAMES and with the bytesizes array.
     */
    static final long[] UNIT_SIZES = new long[] {
        1l << 40, 1l << 30, 1l << 20, 1l << 10, 1l
    };
    static final String[] UNIT_NAMES = new String[] {
        "TB", "GB", "MB", "KB", "bytes",
    };

    public static int toIntExact(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                (value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * Hours appear only from 3600 seconds on: 3725 gives 1:02:05, 125 gives 2:05, and zero or
     * negative input gives 0:00.
     */
    public static String formatDuration(int seconds) {
        String result;
        if (seconds >= 60 * 60) {
            int hours = seconds / (60 * 60);
            int minutes = (seconds % (60 * 60)) / 60;
            int secs = seconds % 60;
            result = String.format("%d:%02d:%02d", hours, minutes, secs);
        } else if (seconds > 0) {
            int minutes = seconds / 60;
            int secs = seconds % 60;
            result = String.format("%d:%02d", minutes, secs);
        } else {
            result = "0:00";
        }
        return result;
    }

    public static String formatPercent(int part, int whole) {
        // Computed in double with no zero check, so a whole of 0 gives an infinite or NaN value.
        // Two parts of 3 give 66.67, printed as 67%.
        double percent = ((double) part / (double) whole) * 100.0;
        return String.format("%.0f%%", percent);
    }

    /**
     * The unit is chosen from totalBytes alone, and bytes is scaled by the same unit. For 1048576
     * of 3145728 bytes, MB is the first step where the total reaches 1, so format receives 1.0,
     * 3.0 and the MB label in that order.
     */
    public static String formatBytesWithTotal(Context context, long bytes, long totalBytes, String format) {
        String[] unitNames = UNIT_NAMES;
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                try {
                    unitNames = resources.getStringArray(R.array.bytesizes);
                    if (unitNames == null || unitNames.length < UNIT_SIZES.length) {
                        unitNames = UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    unitNames = UNIT_NAMES;
                }
            }
        }
        if (unitNames == null || unitNames.length < UNIT_SIZES.length) {
            unitNames = UNIT_NAMES;
        }
        double total = (double) totalBytes;
        for (int i = 0, length = UNIT_SIZES.length; i < length; ++i) {
            double unitTotal = total / (double) UNIT_SIZES[i];
            if (unitTotal >= 1.0) {
                double unitBytes = (double) bytes / (double) UNIT_SIZES[i];
                return String.format(format, unitBytes, unitTotal, unitNames[i]);
            }
        }
        // Reached only when totalBytes is below 1, such as zero or a negative count.
        return "0 of <unknown> bytes";
    }

    /**
     * Uses the same unit choice as formatBytesWithTotal, but format receives only the scaled total
     * and the unit name.
     */
    public static String formatBytes(Context context, long totalBytes, String format) {
        String[] unitNames = UNIT_NAMES;
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                try {
                    unitNames = resources.getStringArray(R.array.bytesizes);
                    if (unitNames == null || unitNames.length < UNIT_SIZES.length) {
                        unitNames = UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    unitNames = UNIT_NAMES;
                }
            }
        }
        if (unitNames == null || unitNames.length < UNIT_SIZES.length) {
            unitNames = UNIT_NAMES;
        }
        double total = (double) totalBytes;
        for (int i = 0, length = UNIT_SIZES.length; i < length; ++i) {
            double unitTotal = total / (double) UNIT_SIZES[i];
            if (unitTotal >= 1.0) {
                return String.format(format, unitTotal, unitNames[i]);
            }
        }
        return "<unknown> bytes";
    }

    /**
     * Integer division drops the remainder, so 1999 ms formats as 0:01.
     */
    public static String formatMillis(int millis) {
        return formatDuration(millis / 1000);
    }
}
