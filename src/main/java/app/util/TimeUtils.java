/*
 * Converts between stored time text, Date objects and locale-specific display, and builds day
 * lists and day names for the week. Each formatter is created per call because SimpleDateFormat is
 * not thread-safe. Stored forms use Locale.US so their digits do not depend on the user's
 * language. Display names come from the DateFormatSymbols of LocaleProvider's locale and are
 * mapped to day numbers by dayNames.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import locale.LocaleProvider;

/**
 * Times of day and week days for schedule entries and alarms.
 * <p>
 * Times are stored as 24-hour "HH:mm:ss" text (a stored "HH:mm" is read too) and shown in the
 * user's locale. Days are numbered 0 (Sunday) to 6 (Saturday), as in {@link DateUtils#getTodayIndex()},
 * and listed Sunday first.
 */
public abstract class TimeUtils {
    private static final String STORAGE_PATTERN = "HH:mm:ss";
    private static final String SHORT_STORAGE_PATTERN = "HH:mm";
    private static final int DAYS_IN_WEEK = 7;

    /**
     * @return the stored time parsed as a time of day on 1 January 1970, in the default zone
     * @throws IllegalArgumentException if the time is in neither stored form
     */
    public static Date parseTime(final String time) {
        try {
            // The full form is tried first, so "07:30" fails here for lack of seconds and is then
            // read by the short form as 07:30:00.
            return new SimpleDateFormat(STORAGE_PATTERN, Locale.US).parse(time);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(SHORT_STORAGE_PATTERN, Locale.US).parse(time);
            } catch (ParseException shortFormException) {
                // The reported cause is the failure of the full form, not the short one.
                throw new IllegalArgumentException("Unparseable time: " + time, e);
            }
        }
    }

    /**
     * @return the time of day of the date in the stored form
     */
    public static String toStorageTime(final Date date) {
        return new SimpleDateFormat(STORAGE_PATTERN, Locale.US).format(date);
    }

    public static String formatTime(final Date date) {
        return toStorageTime(date);
    }

    /**
     * @return the current time of day in the stored form
     */
    public static String getCurrentTime() {
        return toStorageTime(new Date());
    }

    /**
     * @return the stored time moved on by the given minutes, wrapping past midnight
     */
    public static String addMinutes(final String time, final int minutes) {
        // Only the time of day is formatted back, so the change of date is dropped: "23:50:00"
        // plus 20 gives "00:10:00", and "00:10:00" minus 20 gives "23:50:00".
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseTime(time));
        calendar.add(Calendar.MINUTE, minutes);
        return toStorageTime(calendar.getTime());
    }

    /**
     * @return the time of day of the date in the user's locale
     */
    public static String formatDisplayTime(final Date date) {
        // SHORT style follows the locale, e.g. 7:30 PM in US English and 19:30 in German.
        return DateFormat.getTimeInstance(DateFormat.SHORT, LocaleProvider.getLocale()).format(date);
    }

    /**
     * @return the stored time shown in the user's locale
     */
    public static String formatStoredTime(final String time) {
        return formatDisplayTime(parseTime(time));
    }

    /**
     * @return the day numbers in the order the week is shown, Sunday first
     */
    public static List<Integer> getDayOrder() {
        // A new list is built on each call, so callers may change it; the order is simply 0 to 6.
        final List<Integer> days = new ArrayList<>();
        for (int day = 0; day < DAYS_IN_WEEK; day++) {
            days.add(day);
        }
        return days;
    }

    /**
     * @return the position of today in {@link #getDayOrder()}
     */
    public static int getCurrentDayIndex() {
        // Because the order is 0 to 6, this equals today's number, and indexOf gives -1 for any
        // number outside that range.
        return getDayOrder().indexOf(DateUtils.getTodayIndex());
    }

    /**
     * @return full day names by day number, Sunday first
     */
    public static Map<Integer, String> getWeekDays() {
        return dayNames(DateFormatSymbols.getInstance(LocaleProvider.getLocale()).getWeekdays());
    }

    /**
     * @return short day names by day number, Sunday first
     */
    public static Map<Integer, String> getWeekDayNames() {
        return dayNames(DateFormatSymbols.getInstance(LocaleProvider.getLocale()).getShortWeekdays());
    }

    /**
     * @return the short names of the given days in week order, comma separated; empty for no days
     */
    public static String formatDays(final List<Integer> days, final Context context) {
        // The context's configured locale is used when a context is given; otherwise
        // LocaleProvider's locale is used.
        final Locale locale = context != null
                ? context.getResources().getConfiguration().locale : LocaleProvider.getLocale();
        final Map<Integer, String> names = dayNames(DateFormatSymbols.getInstance(locale).getShortWeekdays());

        final StringBuilder builder = new StringBuilder();
        // Walking the week order instead of the input sorts the result and prints duplicates once:
        // [3, 1, 1] gives "Mon, Wed" in English.
        for (final Integer day : getDayOrder()) {
            if (days.contains(day)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(names.get(day));
            }
        }
        return builder.toString();
    }

    /**
     * DateFormatSymbols names are indexed by Calendar.DAY_OF_WEEK, which is the day number + 1.
     */
    private static Map<Integer, String> dayNames(final String[] weekdays) {
        // The linked map keeps Sunday-first iteration order.
        final Map<Integer, String> names = new LinkedHashMap<>();
        for (final Integer day : getDayOrder()) {
            // Calendar.SUNDAY is 1, so day 0 reads index 1 (Sunday) and day 6 reads index 7
            // (Saturday); index 0 of the array is not used.
            names.put(day, weekdays[day + Calendar.SUNDAY]);
        }
        return names;
    }
}
