/*
 * Parses a date string against a pattern the caller supplies, through one shared instance; a new
 * SimpleDateFormat is built on each call, so no formatter state is shared between calls.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {

    /**
     * Thread-safe singleton
     */
    private static DateParser instance = new DateParser();

    /**
     * Private constructor prevents instantiation
     */
    private DateParser() {
    }

    /**
     * @return the singleton instance
     */
    public static DateParser getInstance() {
        return instance;
    }

    public Date parseDate(final String dateString, final String pattern) {

        // Instantiate the date format
        final DateFormat dateFormat = new SimpleDateFormat(pattern);

        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            // A string that does not match the pattern yields null after the stack trace is
            // printed, so callers must handle a null Date.
            e.printStackTrace();
        }

        return date;
    }
}
