/*
 * Shows one array-valued widget setting as an editable list, with a toolbar menu to add entries
 * and a multi-select mode to remove them. When preference data arrives, onDataRetrieved builds an
 * ArrayWidgetConfigurationAdapter from the schema property, label and descriptor, and binds it to
 * the list view. A DataSetObserver on the list's adapter switches the ViewAnimator between the
 * list and the empty view whenever the data changes. Removing entries edits the widget's settings
 * list, sends the settings through WidgetManagerService and refreshes the presenter.
 * registerDataObserver runs after both onCreate and onDataRetrieved, and does nothing until both
 * the list view and the presenter exist.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import app.util.BuildUtils;
import util.Logger;
import app.util.ViewUtils;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.widget.config.ArrayWidgetConfigurationAdapter;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.helpers.WidgetSettingsTracking;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;

import java.util.List;
import java.util.Map;

import locale.LocaleProvider;

public final class ArrayPreferenceActivity extends WidgetPreferenceActivity {

    private static final String TAG = "ArrayPreferenceActivity";

    /**
     * Holds -1 while the menu keeps its inflated add icon; updateMenuIcon stores a drawable here,
     * and onCreateOptionsMenu applies it on the next menu rebuild.
     */
    private int menuIconRes = -1;
    /**
     * A single observer instance, so that registerDataObserver can detach it from an old adapter
     * before attaching it to the list's current adapter.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() { @Override public void onChanged() { super.onChanged(); onDataChanged(); } };

    private ArrayWidgetConfigurationAdapter presenter;
    private ViewAnimator animator;
    private ListView listView;

    @Override protected boolean shouldReportGAScreen() { return true; }

    @Override public String getGAScreenName() { return "Widget Settings Array"; }

    @Override
    public void onAccountLoaded(final AccountVO accountVO) {
        super.onAccountLoaded(accountVO);
        // The account may arrive after the presenter exists; onDataRetrieved covers the opposite
        // order by passing getAccountVO() if one is already set.
        presenter.setAccount(accountVO);
    }

    @Override
    public void onBackPressed() {
        // Reports the preference data as changed before the default back handling leaves the
        // screen.
        notifyPreferenceDataChanged();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_preference_array);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The home-as-up press comes back through onOptionsItemSelected, which notifies the
            // data change before delegating.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
        // The list view must exist before registerDataObserver; if no presenter is built yet, that
        // call does nothing and onDataRetrieved repeats it.
        setupListView();
        registerDataObserver();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.array_preferences, menu);

        // Only the add item's icon changes, and only after updateMenuIcon has picked a drawable.
        if (menuIconRes != -1) {
            final MenuItem menuItem = menu.findItem(R.id.v_add);
            menuItem.setIcon(menuIconRes);
        }

        return true;
    }

    @Override
    protected void onDataRetrieved(final ActivityWidgetPreference.ActivityPreferenceData preferenceData) {
        super.onDataRetrieved(preferenceData);

        setTitle(preferenceData.descriptor.getTitleProcessed());

        final WidgetSettingsSchemaProperty items = preferenceData.schemaProperty.getItems();
        if (items != null) {
            final String type = items.getType();
            // The icon is re-evaluated only when the item schema type equals "NULL"; for other
            // types menuIconRes keeps its previous value.
            if ("NULL".equals(type)) {
                updateMenuIcon(items, type);
            }
        }

        // Data can be delivered more than once, so the previous presenter is recycled before it is
        // replaced.
        if (presenter != null) {
            presenter.recycle();
        }
        presenter = new ArrayWidgetConfigurationAdapter(this, preferenceData.schemaProperty, preferenceData.label, preferenceData.descriptor);
        presenter.setDeviceId(preferenceData.deviceId);
        presenter.setContainer(preferenceData.widgetContainer);
        if (getAccountVO() != null) {
            presenter.setAccount(getAccountVO());
        }
        // Binds the new presenter to the list and moves the observer to whatever adapter the list
        // now holds.
        registerDataObserver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (presenter != null) {
            presenter.recycle();
            // Cleared so that later calls to registerDataObserver skip binding.
            presenter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Adding is handled here without a change notification; every other item, including home,
        // notifies and then falls through to the default handling.
        if (item.getItemId() == R.id.v_add) {
            addItem();
            return true;
        }

        notifyPreferenceDataChanged();
        return super.onOptionsItemSelected(item);
    }

    private void registerDataObserver() {
        // Android's DataSetObservable throws if an observer is registered twice, so the observer
        // is detached from the current adapter first. setListView may install a new adapter, so
        // the observer is then attached to whatever adapter the list holds afterwards.
        if (listView != null && presenter != null) {
            final Adapter adapter = listView.getAdapter();
            if (adapter != null) {
                adapter.unregisterDataSetObserver(dataSetObserver);
            }
            presenter.setListView(listView);
            final Adapter newAdapter = this.listView.getAdapter();
            if (newAdapter != null) {
                newAdapter.registerDataSetObserver(dataSetObserver);
            }
        }
    }

    private void setupListView() {
        // updateEmptyState shows child 1 of this animator when the adapter is empty and child 0
        // otherwise.
        animator = (ViewAnimator) findViewById(R.id.animator);

        final View emptyView = BuildUtils.requireNonNull(findViewById(android.R.id.empty));
        emptyView.setOnClickListener(this::onEmptyClicked);

        listView = (ListView) BuildUtils.requireNonNull(findViewById(android.R.id.list));
        // In multiple-modal mode a long press opens an action mode, and further taps toggle row
        // checks.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(final ActionMode actionMode, final int position, final long id, final boolean checked) {
                // The action mode title is the current checked-row count, formatted with the app
                // locale; two checked rows give "2".
                actionMode.setTitle(String.format(LocaleProvider.getLocale(), "%d", listView.getCheckedItemCount()));
            }

            @Override public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) { getMenuInflater().inflate(R.menu.list_preference, menu); return true; }
            // Returning false tells the framework the action menu needed no update.
            @Override public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) { return false; }
            @Override public void onDestroyActionMode(final ActionMode actionMode) { /*Do Nothing*/ }

            @Override public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
                if (menuItem.getItemId() != R.id.v_list_item_remove) {
                    Logger.log(TAG, "Unhandled action item with id: " + menuItem.getItemId());
                    return false;
                }

                final AccountVO accountVO = getAccountVO();
                // Without an account the settings cannot be sent, so the action is reported as
                // unhandled and the mode stays open.
                if (accountVO == null) {
                    return false;
                }
                final ActivityWidgetPreference.ActivityPreferenceData preferenceData = getPreferenceData();
                final DeviceAppWidget widget = preferenceData.widgetContainer.widget;
                final Map<String, Object> settings = widget.getSettings();
                // With no settings, no list value or an empty list, the click counts as handled
                // but the action mode is not finished.
                if (settings == null || settings.isEmpty()) {
                    return true;
                }

                final Object object = settings.get(preferenceData.label);
                if (!(object instanceof List)) {
                    return true;
                }
                final List<?> arr = (List<?>) object;
                if (arr.isEmpty()) {
                    return true;
                }

                // The sparse array can also hold positions mapped to false after they were
                // unchecked, so each entry's value is tested, not just its key.
                final SparseBooleanArray toRemove = listView.getCheckedItemPositions();
                for (int i = 0; i < toRemove.size(); i++) {
                    final int key = toRemove.keyAt(i);
                    if (toRemove.get(key)) {
                        final BasePreference x = (BasePreference) listView.getItemAtPosition(key);
                        // Removes the first element equal to the row's widget value from the list
                        // read out of the widget settings; with values a, b, a, removing a leaves
                        // b, a.
                        arr.remove(x.getWidgetValue());

                        // One tracking event is recorded for each removed row.
                        WidgetSettingsTracking.trackRemoved(ArrayPreferenceActivity.this, preferenceData.widgetContainer.app, preferenceData.schemaProperty.getItems());
                    }
                }

                // Notifies the change, pushes the updated widget to the device, redraws the list
                // from the settings and closes the selection mode, in that order.
                notifyPreferenceDataChanged();

                WidgetManagerService.sendWidgetSettings(ArrayPreferenceActivity.this, accountVO, preferenceData.deviceId, widget);

                presenter.refreshPreferences();
                actionMode.finish();

                return true;
            }
        });
    }

    private void onDataChanged() {
        updateEmptyState();
    }

    private void updateEmptyState() {
        // Reads the list's adapter directly, so this relies on the presenter having set one before
        // a data change fires.
        ViewUtils.setDisplayedChildIfChanged(animator, (listView.getAdapter().isEmpty() ? 1 : 0));
    }

    private void onEmptyClicked(final View view) { addItem(); }

    private void addItem() {
        presenter.createNewItem();
    }

    /**
     * Picks the add icon from the item type: an "object" whose object class is "alarm" gets the
     * alarm-add drawable, and anything else gives -1. The options menu is invalidated only when
     * the choice differs from the stored one.
     */
    private void updateMenuIcon(final WidgetSettingsSchemaProperty property, final String type) {

        int iconRes = -1;
        switch (type) {
            case "object":
                switch (property.getObjectClass()) {
                    case "alarm":
                        iconRes = R.drawable.ic_alarm_add_white_24dp;
                        break;
                }
                break;
        }

        if (menuIconRes != iconRes) {
            menuIconRes = iconRes;
            supportInvalidateOptionsMenu();
        }
    }
}
