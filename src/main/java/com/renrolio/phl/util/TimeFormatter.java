/*
 * Formats a millisecond count as zero-padded hours:minutes:seconds.millis text.
 */
package com.renrolio.phl.util;

/**
 *  Formatting helper
 */
public class TimeFormatter
{
    public static String formatMillis(final long milliseconds)
    {
        // Negative input skips formatting and comes back as a plain number, so -5 gives "-5".
        if (milliseconds < 0)
            return "" + milliseconds;

        long seconds = milliseconds / 1000;
        long millis  = milliseconds % 1000;
        long hours   = seconds / 3600;
        seconds      = seconds % 3600;
        long minutes = seconds / 60;
        seconds      = seconds % 60;

        // For example, 3723004 gives 01:02:03.004. Hours above 99 simply print more digits.
        return ((hours > 9 ? "" : "0") + hours) + ":"
             + ((minutes > 9 ? "" : "0") + minutes) + ":"
             + ((seconds > 9 ? "" : "0") + seconds) + "."
             + ((millis > 9  ? "" : "0") + ((millis > 99 ? "" : "0") + millis));
    }
}
