/*
 * Builds, once per adapter, a sorted list of region time zones and serves it to a ListView.
 * setItems swaps in a filtered subset without changing allItems. loadItems computes each row's
 * text at the current instant from three parts: the GMT offset, the place name from the ID, and
 * the locale's long zone name, either standard or daylight as applies at that instant. getView
 * uses a one-line or two-line platform layout; the second line, present only in the searchable
 * variant, shows the zone ID.
 */
package timezone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * List adapter over the region time zones (Europe/..., America/... and so on), ordered by GMT
 * offset and then by name. The searchable variant also shows the place name under each row, so
 * a match on either text is visible.
 */
public final class TimezoneAdapter extends BaseAdapter {

    /**
     * Only IDs starting with one of these prefixes are listed; others, such as those beginning
     * with Etc/ or US/, are skipped.
     */
    private static final String[] REGIONS = {
            "Africa/", "America/", "Antarctica/", "Arctic/", "Asia/", "Atlantic/",
            "Australia/", "Europe/", "Indian/", "Pacific/"
    };

    private final LayoutInflater inflater;
    private final boolean searchable;
    private final List<TimezoneItem> allItems;
    private List<TimezoneItem> items;

    private TimezoneAdapter(Context context, boolean searchable) {
        this.inflater = LayoutInflater.from(context);
        this.searchable = searchable;
        // Built with the configuration locale at construction; rows are not rebuilt if the locale
        // changes or time passes later.
        this.allItems = loadItems(context.getResources().getConfiguration().locale);
        this.items = allItems;
    }

    public static TimezoneAdapter create(Context context) {
        return new TimezoneAdapter(context, false);
    }

    public static TimezoneAdapter createSearchable(Context context) {
        return new TimezoneAdapter(context, true);
    }

    private static List<TimezoneItem> loadItems(Locale locale) {
        // A single instant is used for every offset, every daylight check and the sort. This keeps
        // all rows and comparisons consistent even if a daylight saving change falls while the
        // loop runs.
        final long now = System.currentTimeMillis();
        List<TimezoneItem> list = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (!isRegionZone(id)) {
                continue;
            }
            TimeZone zone = TimeZone.getTimeZone(id);
            // Only the part after the last slash is kept, with underscores turned into spaces;
            // e.g. America/Argentina/Buenos_Aires gives Buenos Aires.
            String name = id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
            // The offset includes daylight saving in effect at now; dividing by 60000 turns
            // milliseconds into minutes.
            int offsetMinutes = zone.getOffset(now) / 60000;
            // The sign is chosen separately and hours and minutes come from the absolute value.
            // For example, -210 minutes gives GMT-03:30.
            String gmt = String.format(Locale.US, "GMT%c%02d:%02d", offsetMinutes < 0 ? '-' : '+',
                    Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
            String displayName = "(" + gmt + ") " + name + " - "
                    + zone.getDisplayName(zone.inDaylightTime(new java.util.Date(now)), TimeZone.LONG, locale);
            list.add(new TimezoneItem(zone, name, displayName));
        }
        // Offsets run in ascending order, so the most westerly zones come first; zones with equal
        // offsets are ordered by name, ignoring case.
        Collections.sort(list, new Comparator<TimezoneItem>() {
            @Override
            public int compare(TimezoneItem a, TimezoneItem b) {
                int oa = a.zone.getOffset(now);
                int ob = b.zone.getOffset(now);
                if (oa != ob) {
                    return oa < ob ? -1 : 1;
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return list;
    }

    private static boolean isRegionZone(String id) {
        for (String region : REGIONS) {
            if (id.startsWith(region)) {
                return true;
            }
        }
        return false;
    }

    /** Every item, whatever filter is applied through setItems. */
    public List<TimezoneItem> getAllItems() {
        return allItems;
    }

    /** Shows only the given items (a filtered subset of getAllItems). */
    public void setItems(List<TimezoneItem> items) {
        // The given list is used as it is, not copied; getCount and getView read it directly from
        // now on.
        this.items = items;
        notifyDataSetChanged();
    }

    /** The zone ID of the row at position. */
    public String getValueAt(int position) {
        return items.get(position).zone.getID();
    }

    public CharSequence getDisplayAt(int position) {
        return items.get(position).displayName;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TimezoneItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id refers to a different zone after setItems
        // changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows come from this adapter, whose searchable flag never changes, so they
        // already have the right layout.
        if (view == null) {
            view = inflater.inflate(searchable ? android.R.layout.simple_list_item_2
                    : android.R.layout.simple_list_item_1, parent, false);
        }
        TimezoneItem item = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.displayName);
        // text2 exists only in simple_list_item_2, so this null check is what limits the ID line
        // to the searchable variant.
        TextView nameView = (TextView) view.findViewById(android.R.id.text2);
        if (nameView != null) {
            nameView.setText(item.zone.getID());
        }
        return view;
    }
}
