/*
 * Grid adapter that binds widget entries plus a trailing empty placeholder for one device. Adapter
 * state (device mode, selected widget UUID, pending guide flags) is copied into every item when it
 * is added and again whenever a setter changes it, and notifyDataSetChanged then rebinds the rows.
 * Binding an entry derives dimming, an icon filter and a mode badge from that state and the
 * widget's working modes. Binding position 1 or the placeholder can start a one-shot guide through
 * the shared GuideHelper.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.google.api.client.util.Objects;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.pelraro.config.general.WidgetTitleHelper;
import com.solnenix.jalvazo.helpers.GuideHelper;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidgetMode;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.RevealImageView;

import java.util.List;
import java.util.Map;

import collection.UriCache;
import gridview.ItemListAdapter;
import setup.Initializer;

final class WidgetListAdapter extends ItemListAdapter {

    private final AdapterView listView;
    private final LayoutInflater inflater;
    private final UriCache uriCache = new UriCache(100);
    /**
     * Drawables keyed by resource id, so each badge is loaded once.
     */
    private final SparseArray drawableCache = new SparseArray();
    private final ColorFilter grayscaleFilter;
    private DeviceVO device;
    private final GuideHelper guideHelper;
    private final GuideHelper.GuideListener guide1;
    private final GuideHelper.GuideListener guide2;
    /**
     * Current state copied into items; binding reads the item copies, plus this field for the
     * working-mode check.
     */
    private String deviceMode;
    private String selectedWidgetUUID;
    private boolean showEmptyItem;
    /**
     * Set by showGuide1 or showGuide2 and cleared when the matching guide starts, so each request
     * starts at most one guide.
     */
    private boolean guide1Pending;
    private boolean guide2Pending;
    /**
     * Binds since the last mode change, compared with visibleCount to decide whether a badge
     * animates.
     */
    private int shownCount;
    private int visibleCount;

    /**
     * addAll runs last because it copies the fields assigned above into each initial item and the
     * placeholder.
     */
    WidgetListAdapter(@NonNull Context context, @NonNull AdapterView listView, @NonNull DeviceVO device, @NonNull GuideHelper guideHelper,
                      @NonNull GuideHelper.GuideListener guide1, @NonNull GuideHelper.GuideListener guide2,
                      String deviceMode, String selectedWidgetUUID, List initialItems) {
        super(context, context.getResources().getInteger(R.integer.app_grid_columns));
        Initializer.initialize(context);
        this.listView = listView;
        // For example, first visible 0 and last visible 11 give 11; with shownCount starting at 0,
        // the first twelve binds animate their badge.
        visibleCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
        this.guideHelper = guideHelper;
        this.guide1 = guide1;
        this.guide2 = guide2;
        this.inflater = LayoutInflater.from(context);
        this.device = device;
        this.deviceMode = deviceMode;
        this.selectedWidgetUUID = selectedWidgetUUID;

        // Zero saturation makes a grayscale filter, built once and shared by all rows.
        ColorMatrix mat = new ColorMatrix();
        mat.setSaturation(0f);
        grayscaleFilter = new ColorMatrixColorFilter(mat);

        showEmptyItem = true;
        addAll(initialItems);
    }

    private Uri getCachedUri(String uriStr) {
        if (uriStr == null) {
            return null;
        }

        Uri uri = (Uri) uriCache.get(uriStr);
        if (uri == null) {
            uri = Uri.parse(uriStr);
            uriCache.put(uriStr, uri);
        }
        return uri;
    }

    /**
     * Copies the current mode, selection and guide flags into the item so a new item matches those
     * already present.
     */
    private void applyState(PelraRoDisplayable displayable) {
        displayable.deviceMode = deviceMode;
        displayable.selectedWidgetUUID = selectedWidgetUUID;
        displayable.guide1Requested = guide1Pending;
        displayable.guide2Requested = guide2Pending;
    }

    /**
     * Only widget entries can be dragged; the placeholder stays put.
     */
    @Override
    public boolean canReorder(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public void add(Object item) {
        PelraRoDisplayable i = (PelraRoDisplayable) item;
        applyState(i);
        super.add(i);
    }

    @Override
    public int getItemViewType(int position) {
        return ((PelraRoDisplayable) getItem(position)).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                return getAppView(position, convertView, parent);
            case 1:
                return getEmptyView(position, convertView, parent);
            default:
                throw new IllegalArgumentException("Unexpected displayable type: " + type);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    /**
     * Each item gets the current state, the list goes to the base adapter in one call, then the
     * placeholder is added through add(), which applies state to it too. Three widgets in give
     * four items, the last of type 1.
     */
    @Override
    public void addAll(List items) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            PelraRoDisplayable displayable = (PelraRoDisplayable) items.get(i);
            applyState(displayable);
        }

        super.addAll(items);

        if (showEmptyItem) {
            add(PelraRoDisplayable.createEmpty());
        }
    }

    /**
     * Resource id 0 means no badge and returns null; other ids are loaded with the context theme
     * on first use and cached.
     */
    Drawable getDrawable(int resId) {
        if (resId == 0) {
            return null;
        }

        Drawable drawable = (Drawable) drawableCache.get(resId);
        if (drawable == null) {
            Context context = getContext();
            drawable = ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
            drawableCache.put(resId, drawable);
        }
        return drawable;
    }

    /**
     * Rows are reused through the ViewHolder in the view's tag, so every visual property set here
     * must be set on every bind.
     */
    public View getAppView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_widget, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = convertView.findViewById(android.R.id.icon);
            viewHolder.reveal = convertView.findViewById(R.id.icon2);
            viewHolder.title = convertView.findViewById(android.R.id.title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PelraRoDisplayable displayable = (PelraRoDisplayable) getItem(position);
        DeviceApp app = displayable.app;
        viewHolder.title.setText(WidgetTitleHelper.getWidgetTitle(app, displayable.widget));
        viewHolder.icon.setControllerFromUri(getCachedUri(JalvaZo.buildDeviceUrl(device, app.getIcon())), null);

        // When a selection exists, the entry's widget must be non-null.
        boolean selected = selectedWidgetUUID != null && selectedWidgetUUID.equals(displayable.widget.getUuid());
        boolean kmode = "kiosk".equals(displayable.deviceMode) && !selected;

        // No dimming in UNKNOWN or auto mode; otherwise a row dims when its app lacks the current
        // mode or it is a non-selected widget in kiosk mode. Example: kiosk mode, kiosk-capable
        // app, widget not selected gives alpha 0.6, a grayscale icon and the lock badge.
        boolean dim;
        if ("UNKNOWN".equals(displayable.deviceMode) || "auto".equals(displayable.deviceMode)) {
            dim = false;
        } else {
            dim = !app.hasWorkingMode(deviceMode) || kmode;
        }

        convertView.setAlpha(dim ? 0.6f : 1.0f);
        viewHolder.icon.setColorFilter(dim ? grayscaleFilter : null);

        // Lock badge for non-selected kiosk rows, otherwise 0, which getDrawable turns into no
        // badge.
        int modeIconResId = kmode ? R.drawable.ic_lock_outline_white_24dp : 0;
        // Auto mode starts from the clock badge. If the widget's modes include auto, its cycle
        // count decides: null or any count other than 0, 2 or 3 removes the badge, 2 and 3 pick
        // numbered clocks, and 0 keeps the plain clock but grays the icon. A mode map without an
        // auto entry keeps the clock.
        if ("auto".equals(displayable.deviceMode)) {
            boolean isAutoWorkingMode = app.hasWorkingMode("auto");
            modeIconResId = R.drawable.ic_access_time_white_24dp;
            // Used only when the widget has no working modes at all
            int fallbackIconResId = isAutoWorkingMode ? 0 : R.drawable.ic_access_time_white_24dp;
            Map<String, DeviceAppWidgetMode> workingModes = displayable.widget.getWorkingModes();
            if (workingModes != null) {
                if (workingModes.containsKey("auto")) {
                    Integer cycles = workingModes.get("auto").getCycles();
                    if (cycles == null) {
                        modeIconResId = 0;
                    } else {
                        boolean grayscale = false;
                        switch (cycles) {
                            case 0:
                                grayscale = true;
                                break;
                            case 2:
                                modeIconResId = R.drawable.ic_access_time_white_2_24dp;
                                break;
                            case 3:
                                modeIconResId = R.drawable.ic_access_time_white_3_24dp;
                                break;
                            default:
                                modeIconResId = 0;
                                break;
                        }
                        viewHolder.icon.setColorFilter(grayscale ? grayscaleFilter : null);
                    }
                }
            } else {
                modeIconResId = fallbackIconResId;
            }
        }

        // A widget with schedule entries that is not scheduled today keeps its alpha but gets a
        // grayscale icon; one without entries, or scheduled today, is shown fully opaque,
        // unfiltered, with the event badge. Widgets without a schedule entry keep what was
        // computed above.
        if ("schedule".equals(displayable.deviceMode)) {
            Map workingModes = displayable.widget.getWorkingModes();
            if (workingModes != null && workingModes.containsKey("schedule")) {
                DeviceAppWidgetMode scheduleMode = (DeviceAppWidgetMode) workingModes.get("schedule");
                if (scheduleMode.getEntries() != null && !scheduleMode.isWidgetScheduledToday()) {
                    viewHolder.icon.setColorFilter(grayscaleFilter);
                } else {
                    convertView.setAlpha(1.0F);
                    viewHolder.icon.setColorFilter(null);
                    modeIconResId = R.drawable.ic_event_white_24dp;
                }
            }
        }

        // Only the initially visible items animate their mode icon
        viewHolder.reveal.setDrawableAnimated(getDrawable(modeIconResId), shownCount <= visibleCount);
        // Counts every bind, recycled rows included; only setDeviceMode resets it.
        shownCount++;

        // The first guide anchors on the row at position 1 and fires once, since the flag is
        // cleared before anything else. The listener is detached while the focus view and two tips
        // are set up and reattached just before startGuide.
        if (guide1Pending && position == 1) {
            guide1Pending = false;
            View anchorView = convertView.findViewById(R.id.anchor);
            guideHelper.setListener(null);
            guideHelper.setGuideLayoutId(R.layout.guide_view_widget_select);
            guideHelper.addFocusView(anchorView);
            guideHelper.addTip(anchorView, 1, 5, R.id.balloon_preview);
            guideHelper.addTip(anchorView, 2, 3, R.id.balloon_modes);
            guideHelper.setListener(guide1);
            guideHelper.startGuide();
        }

        return convertView;
    }

    public View getEmptyView(int position, View convertView, ViewGroup parent) {
        View view;
        FrameLayout anchorView = null;

        // The anchor's foreground is cleared only on fresh inflation; recycled placeholder views
        // were cleared when first inflated.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_widget_empty, parent, false);
            anchorView = view.findViewById(R.id.anchor);
            anchorView.setForeground(null);
        } else {
            view = convertView;
        }

        if (guide2Pending) {
            guide2Pending = false;

            if (anchorView == null) {
                anchorView = view.findViewById(R.id.anchor);
            }

            guideHelper.setListener(null);
            guideHelper.setGuideLayoutId(R.layout.guide_view_widget_flick);
            guideHelper.addFocusView(anchorView);

            // The tip variant follows the placeholder's column. With four columns, position 7 is
            // column 3 and gets the second tip, while position 4 or 5 gets the first.
            int columnPos = position % getColumnCount();
            if (columnPos == 0 || columnPos == 1) {
                guideHelper.addTip(anchorView, 1, 17, R.id.place_app_here_guide);
            } else {
                guideHelper.addTip(anchorView, 1, 17, R.id.place_app_here_guide_2);
            }

            guideHelper.setListener(guide2);
            guideHelper.startGuide();
        }

        return view;
    }

    /**
     * Null-safe comparison makes the same mode a no-op. A real change also resets shownCount and
     * remeasures visibleCount, so the rebind after notifyDataSetChanged animates the visible
     * badges again.
     */
    void setDeviceMode(String deviceMode) {
        if (TextUtils.equals(this.deviceMode, deviceMode)) {
            return;
        }

        this.deviceMode = deviceMode;
        shownCount = 0;
        visibleCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();

        List<PelraRoDisplayable> displayables = getItems();
        for (PelraRoDisplayable displayable : displayables) {
            // Stable ids are re-registered around each state change
            removeStableId(displayable);
            displayable.deviceMode = deviceMode;
            addStableId(displayable);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike setDeviceMode it leaves the animation counters alone, so redrawn badges animate only
     * while shownCount is still within visibleCount.
     */
    void setSelectedWidgetUUID(String selectedWidgetUUID) {
        if (Objects.equal(this.selectedWidgetUUID, selectedWidgetUUID)) {
            return;
        }

        this.selectedWidgetUUID = selectedWidgetUUID;

        List<PelraRoDisplayable> displayables = getItems();
        for (PelraRoDisplayable displayable : displayables) {
            removeStableId(displayable);
            displayable.selectedWidgetUUID = selectedWidgetUUID;
            addStableId(displayable);
        }
        notifyDataSetChanged();
    }

    /**
     * Only arms the first guide and cancels a pending second one; the guide starts when position 1
     * is next bound.
     */
    void showGuide1() {
        guide1Pending = true;
        guide2Pending = false;

        List<PelraRoDisplayable> displayables = getItems();
        for (PelraRoDisplayable displayable : displayables) {
            removeStableId(displayable);
            displayable.guide1Requested = true;
            displayable.guide2Requested = false;
            addStableId(displayable);
        }
        notifyDataSetChanged();
    }

    /**
     * Arms the second guide and cancels the first; it starts when the placeholder is next bound.
     */
    void showGuide2() {
        guide1Pending = false;
        guide2Pending = true;

        List<PelraRoDisplayable> displayables = getItems();
        for (PelraRoDisplayable displayable : displayables) {
            removeStableId(displayable);
            displayable.guide1Requested = false;
            displayable.guide2Requested = true;
            addStableId(displayable);
        }
        notifyDataSetChanged();
    }

    private static final class ViewHolder {
        OverlayPixelatedDraweeView icon;
        RevealImageView reveal;
        TextView title;
    }
}
