/*
 * Immutable row holder built by TimezoneAdapter.loadItems. name breaks ties in the adapter's sort,
 * and toString returns displayName, so code that renders rows by toString shows the list text.
 */
package timezone;

import java.util.TimeZone;

/**
 * One row of the time zone list: the zone, a readable place name taken from its ID, and the
 * display text with the GMT offset.
 */
public final class TimezoneItem {

    public final TimeZone zone;
    public final String name;
    public final String displayName;

    public TimezoneItem(TimeZone zone, String name, String displayName) {
        this.zone = zone;
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
