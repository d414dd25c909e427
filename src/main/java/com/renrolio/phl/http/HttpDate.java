/*
 * Converts between Date values and HTTP date strings in GMT. parseDate tries the RFC 1123, RFC 850
 * and asctime layouts in that order, throwing ParseException with the input text if none fits;
 * formatDate writes RFC 1123 only. Both methods are synchronized because they share the static
 * SimpleDateFormat objects, which are not thread-safe.
 */
package com.renrolio.phl.http;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Http date parsing.
 */
public class HttpDate {

    private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private static final DateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private static final DateFormat rfc850Format = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);

    /**
     * Asctime strings carry no zone, so the GMT time zone set below decides their instant.
     */
    private static final DateFormat asctimeFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);

    static {
        isoFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        
        rfc1123Format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        rfc850Format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        asctimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }
    
    public static synchronized Date parseDate(String string) throws ParseException {
        Date date = null;

        try {
            // Each layout is tried only after the previous one fails, and the first success is
            // returned.
            date = rfc1123Format.parse(string);
        } catch (ParseException rfc1123) {
            try {
                date = rfc850Format.parse(string);
            } catch (ParseException rfc850) {
                try {
                    date = asctimeFormat.parse(string);
                } catch (ParseException asctime) {
                    // throw exception if none of the formats work.
                    throw new ParseException("Illegal http date format '"+string+"'.", 0);
                }
            }
        }

        return date;
    }
    
    public static synchronized String formatDate(Date dte) {
        return rfc1123Format.format(dte);
    }
}
