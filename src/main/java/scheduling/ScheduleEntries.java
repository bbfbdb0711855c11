/*
 * Static helpers over untyped lists that must hold only ScheduleEntry objects; any other element
 * type throws ClassCastException at the cast.
 */
package scheduling;

import app.util.TimeUtils;

import com.solnenix.jalvazo.model.device.ScheduleEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Day filtering and selection over lists of {@link ScheduleEntry}.
 */
public final class ScheduleEntries {

    private ScheduleEntries() {
    }

    /**
     * @return the entries scheduled on the given day, ordered by time
     */
    public static ArrayList<ScheduleEntry> filterByDay(final List entries, final int day) {
        final ArrayList<ScheduleEntry> result = new ArrayList<>();
        for (final Object entry : entries) {
            final ScheduleEntry scheduleEntry = (ScheduleEntry) entry;
            // contains is called with the boxed day, so day must use the same numbering as the
            // stored days.
            if (scheduleEntry.getDays().contains(day)) {
                result.add(scheduleEntry);
            }
        }
        // Sorting uses ScheduleEntry's natural order.
        Collections.sort(result);
        return result;
    }

    /**
     * @return the entry running now: the latest entry whose time is not after the current time,
     * or null if every entry starts later
     */
    public static ScheduleEntry getSelected(final List entries) {
        // The current time is formatted and then parsed the same way as the entry times, so both
        // are compared on the same basis.
        final Date now = TimeUtils.parseTime(TimeUtils.getCurrentTime());
        ScheduleEntry selected = null;
        for (final Object entry : entries) {
            final ScheduleEntry scheduleEntry = (ScheduleEntry) entry;
            final Date time = TimeUtils.parseTime(scheduleEntry.getTime());
            // On equal times the later entry in list order wins, because an equal time is not
            // before the selected one. With entries at 08:00, 12:00 and 18:00 and the time now
            // 13:00, 12:00 is chosen; an empty list gives null.
            if (!time.after(now)
                    && (selected == null || !time.before(TimeUtils.parseTime(selected.getTime())))) {
                selected = scheduleEntry;
            }
        }
        return selected;
    }
}
