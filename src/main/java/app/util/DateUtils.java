package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import locale.LocaleProvider;

public abstract class DateUtils {
    private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * @param format the date parsing format
     * @param time the time to parse
     * @return the parsed time for today in UTC
     * @throws ParseException in case of parsing exceptions
     */
    public static long parseTimeToday(final DateFormat format, final String time) throws ParseException {

        // Current calendar
        final Calendar calendar = Calendar.getInstance(LocaleProvider.getLocale());
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Time calendar
        final Calendar timeCalendar = Calendar.getInstance(utcZone, Locale.US);
        // This overwrites the time zone of the caller's format. Hour and minute are then parsed
        // and read back in UTC.
        format.setTimeZone(utcZone);
        timeCalendar.setTime(format.parse(time));

        // Update time of calendar
        calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final long rawTimeUtc = calendar.getTimeInMillis();
        final TimeZone timeZone = calendar.getTimeZone();

        // This adds the local offset to the millis of the local wall-clock time. Example: "09:30"
        // in a UTC+2 zone gives today 09:30 local (07:30 UTC); adding 2h gives millis that read
        // 09:30 in UTC.
        final long timeUtc = rawTimeUtc + timeZone.getOffset(rawTimeUtc);

        // Return time in UTC
        return timeUtc;
    }

    /**
     * @return the index of today, starting from 0 on Sunday which coincides with {@link java.util.Calendar}
     */
    public static int getTodayIndex() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the index is 0..6. It uses the
        // default zone.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static boolean isWeekendDay(final int index) {
        // This is the inverse of getTodayIndex: index 0 maps to SUNDAY and index 6 maps to
        // SATURDAY.
        final int calendarDay = index + 1;
        return calendarDay == Calendar.SATURDAY || calendarDay == Calendar.SUNDAY;
    }

    /**
     * @return true if the given 12-hour format time is later today
     */
    public static boolean isLaterToday(final Date date) {

        // Saves the current time as point of reference
        final Date todayDate = new Date();

        boolean result = false;

        // Clones the time
        final Calendar dateCalendar = Calendar.getInstance(LocaleProvider.getLocale());
        dateCalendar.setTime(date);

        final Calendar nowCalendar = Calendar.getInstance(LocaleProvider.getLocale());
        nowCalendar.setTime(todayDate);
        // HOUR_OF_DAY is the 24-hour field (0-23), so 14:00 checked at 09:00 becomes 14:00 today,
        // which is later.
        nowCalendar.set(Calendar.HOUR_OF_DAY, dateCalendar.get(Calendar.HOUR_OF_DAY));
        nowCalendar.set(Calendar.MINUTE, dateCalendar.get(Calendar.MINUTE));

        // Checks if the time is later today
        if (nowCalendar.getTime().after(todayDate)) {
            result = true;
        }

        // Returns the final result
        return result;
    }
}
