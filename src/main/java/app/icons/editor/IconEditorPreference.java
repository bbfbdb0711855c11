/*
 * Lets the user pick an icon for a widget setting from server-provided categories, a locally
 * stored favourites set or the account's own icons, and reports the outcome through
 * IconEditorListener. edit() builds an EditPreferenceDialog whose createDialog() returns an
 * IconEditorDialog. When attached, that dialog loads categories in the background. A spinner
 * selection then either shows favourites from memory or starts an IconsLoadTask, whose results are
 * appended to one shared icons list behind both the grid and list adapters. The positive button
 * fetches the chosen icon's image, encodes it into a Base64IconInfo, hands the settings map to the
 * listener and records the icon's popularity on the server. selectedCategory is set only by
 * spinner selection and is read by loadIcons and applySearchFromInput, so categories must load
 * before icons can be fetched or searched.
 */
package app.icons.editor;

import app.util.BuildUtils;
import util.Logger;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.facebook.common.memory.PooledByteBuffer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.util.Objects;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconInfo;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconUtils;
import com.solnenix.jalvazo.pelraro.config.icon.editor.IconEditorActivity;
import com.solnenix.jalvazo.pelraro.config.icon.editor.PublishIconDialog;
import com.solnenix.jalvazo.pelraro.config.icon.editor.ResultCallback;
import com.solnenix.jalvazo.pelraro.config.icon.editor.UpdateIconDialog;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.helpers.EndlessScrollListener;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.IconCategory;
import com.solnenix.jalvazo.model.web.IconInfo;
import com.solnenix.jalvazo.model.web.WebSettings.JSIconObject;
import settings.AppSettings;
import account.AccountStore;
import image.ImageFetcher;
import com.solnenix.jalvazo.ui.BaseAccountActivity;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.icon_report.IconReportActivity;
import com.solnenix.jalvazo.ui.widget.GridViewWithHeaderAndFooter;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preference row that is edited in a custom dialog rather than a separate activity. The
 * JSIconObject held in icon supplies the saved search query and category id that the dialog
 * restores when it opens.
 */
@SuppressWarnings("WeakerAccess")
public class IconEditorPreference extends ActivityWidgetPreference {
    /**
     * Receives every outcome of the nested dialogs: a selected icon map, a cleared icon, or a
     * cancel.
     */
    private final IconEditorListener listener;
    /**
     * Read directly by the inner dialog classes (createContentView, onItemSelected,
     * CategoriesLoadTask), so it must be non-null before edit() runs; createContentView calls
     * icon.getQuery() without a null check.
     */
    private JSIconObject icon;

    public IconEditorPreference(Activity activity, IconEditorListener listener, JSIconObject initialIcon) {
        super(activity);
        this.listener = listener;
        icon = initialIcon;
    }

    /**
     * Inner classes read the field itself rather than a copy, so a replacement is also seen by a
     * dialog that is already open, for example when the category list arrives later.
     */
    public void setIcon(JSIconObject newIcon) {
        icon = newIcon;
    }

    /**
     * Left empty because editing goes through edit() and its dialog, so the base class's activity
     * route does nothing for this preference.
     */
    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {
    }

    /**
     * Builds the wrapper dialog with null preference data and the current widget value cast to
     * Map, then returns the result of the wrapper's own edit(). A widget value that is neither a
     * Map nor null fails here with ClassCastException.
     */
    @Override
    public BasePreference.DialogPreference2 edit() {
        return new EditPreferenceDialog(getActivity(), null, getInternalListener(), getEditorTitle(),
                this, (Map) getWidgetValue()).edit();
    }

    @Override
    public void onClick() {
        // The returned dialog object is not kept; the dialog manages its own lifetime.
        edit();
    }

    @Override
    protected void onValueChanged(Object value) {
        // Narrows the generic value to the Map overload; any non-Map value throws
        // ClassCastException at this cast.
        onValueChanged((Map) value);
    }

    @SuppressWarnings("WeakerAccess")
    protected void onValueChanged(Map icon) {
        super.onValueChanged(icon);
        Object name = (icon == null) ? null : icon.get("name");
        String iconName = (name == null) ? null : name.toString();
        if (isInArray()) {
            setTitle(iconName);
            setSummary(null);
        } else {
            setSummary(iconName);
        }
    }

    /**
     * The three outcomes of the icon dialog. onIconCleared receives null from the neutral button.
     * onIconSelected receives a settings map built from a Base64IconInfo, a map passed back by
     * IconEditorActivity, or null when no icon object was available.
     */
    public interface IconEditorListener {
        void onIconCleared(Map icon);
        void onIconSelected(Map icon);
        void onCancelled();
    }

    /**
     * Bridges the BasePreference dialog framework to IconEditorDialog. onCreateDialogView returns
     * null because the whole UI is built by createDialog().
     */
    private final class EditPreferenceDialog extends BasePreference.DialogPreference2 {
        private final ActivityWidgetPreference.ActivityPreferenceData preferenceData;
        /**
         * Used by the list rows' select button: it reports the edited icon but leaves this wrapper
         * open.
         */
        private final ResultCallback updateListener = new ResultCallback() {
            @Override
            public void onResult(Map map) {
                listener.onIconSelected(map);
            }
        };

        /**
         * Used when the editor is opened from the search button or from a long click: it reports
         * the icon and then dismisses this wrapper.
         */
        private ResultCallback saveListener = new ResultCallback() {
            @Override
            public void onResult(Map map) {
                listener.onIconSelected(map);
                EditPreferenceDialog.this.dismiss();
            }
        };

        EditPreferenceDialog(Activity activity, ActivityWidgetPreference.ActivityPreferenceData preferenceData,
                             EditorListener listener, CharSequence title, BasePreference preference, Map value) {
            super(activity, listener, title, preference, value);
            this.preferenceData = preferenceData;
        }


        @Override
        protected View onCreateDialogView(Activity activity) {
            return null;
        }

        @Override
        protected Dialog createDialog() {
            // Passes the wrapper's current value, cast to Map, so it must be a Map or null.
            final Dialog dialog = new IconEditorDialog(getContext(), preferenceData,
                    (Map) getValue());
            // Runs after the IconEditorDialog constructor, so it overrides that constructor's
            // setCancelable(false). The next line also replaces its cancel listener, so a back
            // press cancels the dialog and reaches onDialogCancel instead of listener.onCancelled.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(EditPreferenceDialog.this::dismissOnCancel);
            return dialog;
        }

        private void dismissOnCancel(DialogInterface dialogInterface) {
            // Forwards a cancel to the base dialog's cancel handling; the DialogInterface argument
            // is not needed.
            onDialogCancel();
        }

        /**
         * Implements the paging, search-text, item-click, spinner, show, button and view-click
         * listener interfaces itself, so one object owns all selection state. contentFlipper has
         * four children used here: 0 while a load runs with showLoading, 1 for the grid, 2 for the
         * own-icons list, and 3 when there is nothing to show.
         */
        private final class IconEditorDialog extends AlertDialog implements EndlessScrollListener.OnLoadMoreListener,
                SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
                AdapterView.OnItemSelectedListener, DialogInterface.OnShowListener,
                DialogInterface.OnClickListener, View.OnClickListener {

            private final ActivityWidgetPreference.ActivityPreferenceData prefData;
            private final BaseActivity accountActivity;
            /**
             * Used only to hide the soft keyboard when a query is submitted.
             */
            private InputMethodManager inputMethodManager;
            private View searchButton;
            private SearchView searchView;
            private ProgressDialog progressDialog;
            /**
             * Set to true when the user cancels the progress dialog, and reset to false each time
             * showProgress runs. The image-fetch callbacks check it and drop the fetched data
             * while it is true.
             */
            private boolean loading;

            private AccountVO account;
            private Toolbar toolbar;

            private ViewAnimator contentFlipper;
            private Spinner categorySpinner;

            /**
             * accountId, favouriteCategory and favouriteIcons are captured once from AppSettings
             * in the constructor. favouriteIcons is then changed in place by the menu actions, and
             * each change is also written back through addFavourite or removeFavourite.
             */
            private final long accountId;
            private final IconCategory favouriteCategory;
            private final Set<IconInfo> favouriteIcons;

            private CategorySpinnerAdapter categoryAdapter;

            private IconGridAdapter gridAdapter;
            private IconListAdapter listAdapter;

            private CategoriesLoadTask categoriesTask;
            private IconsLoadTask iconsTask;

            private View gridProgress;
            private View listProgress;

            /**
             * selectedCategory stays null until the spinner first reports a selection.
             * selectedIcon and selectedPosition come from the last item click; the same position
             * is used to uncheck both the grid and the list.
             */
            private IconCategory selectedCategory;
            private IconInfo selectedIcon;
            private int selectedPosition = AdapterView.INVALID_POSITION;

            private static final String TAG = "IconEditorDialog";

            /**
             * One list backs both gridAdapter and listAdapter through setIcons. It is appended to
             * for further pages and cleared before fresh loads.
             */
            private final List<IconInfo> icons = new ArrayList<>();
            /**
             * searchQuery is the text currently searched. lastQuery is the query the displayed
             * icons were loaded with, and onLoadMore compares the two to decide whether paging
             * must restart.
             */
            private String searchQuery;
            private String lastQuery;

            private final EndlessScrollListener paginationHelper = new EndlessScrollListener();
            /**
             * Page size read from resources. A page returned with fewer items than this switches
             * pagination off.
             */
            private int pageSize;

            /**
             * Set when a list row opens the editor and consumed in onWindowFocusChanged, so the
             * list reloads once the dialog regains focus.
             */
            private boolean pendingRefresh;

            private ListView favouritesList;
            private GridViewWithHeaderAndFooter iconGrid;

            /**
             * Runs on the main looper so the debounced search touches views on the UI thread.
             */
            private final SearchHandler searchHandler = new SearchHandler(Looper.getMainLooper(), this);

            private boolean receiverRegistered;

            /**
             * Given to listAdapter; the adapter calls it just before launching the editor for a
             * row.
             */
            private final EditorCallback editorCallback = new EditorCallback() {
                @Override
                public void onCancelled() {
                    pendingRefresh = true;
                }
            };

            /**
             * Only in the own-icons category does an adapter change switch between the list (child
             * 2) and the empty view (child 3); other categories ignore it.
             */
            private final DataSetObserver dataObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (selectedCategory != null && selectedCategory.isMyIconsCategory()) {
                        ViewUtils.setDisplayedChildIfChanged(contentFlipper,
                                listAdapter.isEmpty() ? 3 : 2);
                    }
                }
            };

            /**
             * Closes the dialog when the broadcast it is registered for arrives; registration
             * happens when the search button opens the editor.
             */
            private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    IconEditorDialog.this.dismiss();
                }
            };

            private IconEditorDialog(Activity activity, ActivityWidgetPreference.ActivityPreferenceData preferenceData,
                                     Map value) {

                // The constructor reads settings before building the content, because
                // createContentView needs the favourites and the view fields it assigns are used
                // by the code below.
                super(activity);

                final AppSettings settings = AppSettings.getInstance(activity);
                accountId = settings.getSelectedAccountId();
                favouriteCategory = IconCategory.favouriteCategory(activity);
                favouriteIcons = settings.getFavouriteIcons(accountId);
                prefData = preferenceData;
                inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                setOnShowListener(this);
                // createContentView also creates listAdapter, but account is still null at that
                // point, which is why setAccount is called further down.
                setView(createContentView(activity, activity.getLayoutInflater()));

                // The neutral, negative and positive buttons all route to onClick(DialogInterface,
                // int): neutral clears the icon, negative cancels, and positive saves the selected
                // icon.
                setButton(DialogInterface.BUTTON_NEUTRAL, activity.getText(2131886408), this);
                setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(2131886135), this);
                setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(2131886514), this);

                // The wrapper's createDialog later reverses this setting and replaces the cancel
                // listener set below.
                setCancelable(false);
                setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancelled();
                    }
                });

                // Only a BaseAccountActivity can supply the AccountVO needed for the web calls. In
                // every other case accountActivity stays null and the dialog asks to be dismissed.
                if (activity instanceof BaseAccountActivity) {
                    accountActivity = (BaseActivity) activity;
                    final AccountVO vo = ((BaseAccountActivity) activity).getAccountVO();
                    if (vo == null) {
                        Logger.warn(TAG, "The AccountActivity AccountVO is not loaded");
                        dismiss();
                        return;
                    }
                    account = vo;
                    // The loaded account is stored, then attached to the list adapter. The
                    // data-set observer and the load-more listener are registered only on this
                    // path, so without an account paging never triggers loads.
                    AccountStore.getInstance(activity).saveAccount(account);
                    listAdapter.setAccount(account);
                    listAdapter.registerDataSetObserver(dataObserver);
                    paginationHelper.setLoadMoreListener(this);
                } else {
                    accountActivity = null;
                    Logger.warn(TAG, "The Activity must be AccountActivity");
                    dismiss();
                }
            }

            /**
             * Builds the toolbar menu, search controls, category spinner, icon grid and own-icons
             * list from one layout, and wires this dialog in as their listener.
             */
            private View createContentView(final Activity activity, LayoutInflater inflater) {
                View v = inflater.inflate(R.layout.dialog_icon_selector, null);

                toolbar = (Toolbar) v.findViewById(R.id.toolbar);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        // Menu actions act only when an icon has been clicked; the handler returns
                        // false in every case.
                        if (selectedIcon != null) {
                            switch (menuItem.getItemId()) {
                                case R.id.action_report:
                                    IconReportActivity.start(getContext(), String.valueOf(selectedIcon.getId()));
                                    IconEditorDialog.this.dismiss();
                                    break;
                                case R.id.action_add_favorite:
                                    // The icon is added to the in-memory set and to stored
                                    // settings. The favourites category is then inserted at
                                    // spinner index 3, the same position CategoriesLoadTask uses,
                                    // unless it is already present.
                                    favouriteIcons.add(selectedIcon);
                                    AppSettings.getInstance(accountActivity).addFavourite(selectedIcon, accountId);
                                    if (!categoryAdapter.copyItems().contains(favouriteCategory)) {
                                        categoryAdapter.insert(3, favouriteCategory);
                                    }
                                    break;
                                case R.id.action_remove_favorite:
                                    // Rebuilds the grid from the remaining favourites and disables
                                    // OK and the menu, because the old position no longer matches.
                                    // When no favourites remain, the spinner returns to position
                                    // 0, the favourites entry at index 3 is removed and icons
                                    // reload from offset 0.
                                    favouriteIcons.remove(selectedIcon);
                                    AppSettings.getInstance(accountActivity).removeFavourite(selectedIcon, accountId);
                                    clearSelection();
                                    icons.clear();
                                    setIcons(new ArrayList<>(favouriteIcons));
                                    setMenuEnabled(false);
                                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                    if (favouriteIcons.isEmpty()) {
                                        categorySpinner.setSelection(0);
                                        categoryAdapter.removeAt(3);
                                        loadIcons(true, true, 0);
                                    }
                                    // Pagination stays on only when the remaining count equals a
                                    // full page; with a pageSize of 30, 30 remaining favourites
                                    // keep it on and 29 turn it off.
                                    paginationHelper.setEnabled(favouriteIcons.size() == pageSize);
                                    break;
                            }
                        }
                        return false;
                    }
                });
                toolbar.inflateMenu(R.menu.icon_editor);

                searchButton = v.findViewById(R.id.search);
                searchButton.setOnClickListener(this);

                searchView = (SearchView) v.findViewById(R.id.searchView);
                // Restores the saved query into the field without submitting it, and into
                // searchQuery so the first icon load already uses it.
                if (icon.getQuery() != null) {
                    searchQuery = icon.getQuery();
                    searchView.setQuery(icon.getQuery(), false);
                }

                searchView.setQueryHint(activity.getText(R.string.icon_selector_query_hint));
                searchView.setOnQueryTextListener(this);
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the search field is expanded it takes the space of the spinner and
                        // the search button; closing the field shows them again.
                        categorySpinner.setVisibility(View.INVISIBLE);
                        searchButton.setVisibility(View.INVISIBLE);
                    }
                });

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        categorySpinner.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.VISIBLE);
                        // Returning false lets SearchView carry out its own collapse as well.
                        return false;
                    }
                });

                contentFlipper = (ViewAnimator) v.findViewById(R.id.contentFlipper);

                categorySpinner = (Spinner) v.findViewById(R.id.triggerType);
                categoryAdapter = new CategorySpinnerAdapter(activity);
                categorySpinner.setAdapter(categoryAdapter);
                categorySpinner.setOnItemSelectedListener(this);

                pageSize = activity.getResources().getInteger(R.integer.icon_selector_page_size);

                // Created in code rather than in the layout so that updateFooters can attach it to
                // the list as a footer.
                listProgress = new ProgressBar(activity);

                favouritesList = (ListView) v.findViewById(android.R.id.list);

                iconGrid = (GridViewWithHeaderAndFooter) v.findViewById(R.id.gridView);
                // Paging starts on the grid; showGrid and showList move the helper to whichever
                // view is visible.
                paginationHelper.attachTo(iconGrid);

                gridProgress = new ProgressBar(activity);

                View header = new View(activity);

                gridAdapter = new IconGridAdapter(activity);
                // Adding a throwaway header before setAdapter makes a ListView wrap its adapter so
                // that footers can be added later by updateFooters; removing the header straight
                // away leaves nothing visible. The grid uses the same sequence.
                iconGrid.addHeaderView(header);
                iconGrid.setAdapter(gridAdapter);
                iconGrid.removeHeaderView(header);
                iconGrid.setOnItemClickListener(this);
                iconGrid.setOnItemLongClickListener(this);

                // account is still null at this point; the constructor fills it in through
                // setAccount afterwards.
                listAdapter = new IconListAdapter(activity, this, account, prefData);
                listAdapter.setCallback(editorCallback);

                header = new View(activity);
                favouritesList.addHeaderView(header);
                favouritesList.setAdapter(listAdapter);
                favouritesList.removeHeaderView(header);
                favouritesList.setOnItemClickListener(this);
                favouritesList.setOnItemLongClickListener(this);

                return v;
            }

            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Categories are fetched each time the dialog attaches. The spinner selection that
                // follows is what starts the first icon load.
                loadCategories();
            }

            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // Unregistering the receiver and cancelling both tasks on detach means that, by
                // AsyncTask's contract, no onPostExecute runs against a dialog that has left the
                // window.
                unregisterReceiver();
                cancelCategoriesLoad();
                cancelIconsLoad();
            }

            @Override
            protected void onStop() {
                super.onStop();
                // Drops a pending debounced search and closes the progress dialog so neither
                // outlives the stopped dialog.
                searchHandler.removeCallbacksAndMessages(null);
                dismissProgress();
            }

            private void cancelCategoriesLoad() {
                // Tasks that have already finished are left alone; only running or pending ones
                // are cancelled.
                if (categoriesTask != null && categoriesTask.getStatus() != AsyncTask.Status.FINISHED) {
                    categoriesTask.cancel(true);
                }
            }

            private void cancelIconsLoad() {
                if (iconsTask != null && iconsTask.getStatus() != AsyncTask.Status.FINISHED) {
                    iconsTask.cancel(true);
                }
            }

            private void openEditor() {
                // Uses saveListener, so an icon saved in the editor is reported and the wrapper
                // dialog is dismissed.
                IconEditorActivity.startWithCallback(accountActivity, saveListener);
            }

            private void loadCategories() {
                // Any earlier categories request is cancelled first, so only the newest result can
                // fill the spinner.
                cancelCategoriesLoad();
                categoriesTask = new CategoriesLoadTask(account);
                categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            /**
             * Cancels any running icon load so results from an older category or query cannot
             * land. It then snapshots selectedCategory, searchQuery and pageSize into a new task.
             * clearExisting empties icons before the request, showLoading shows child 0 instead of
             * footers, and offset is passed to the server. selectedCategory must already be set,
             * because the task reads its id.
             */
            private void loadIcons(boolean clearExisting, boolean showLoading, int offset) {
                final AccountVO account = this.account;
                cancelIconsLoad();
                iconsTask = new IconsLoadTask(account, selectedCategory, searchQuery,
                        clearExisting, showLoading, pageSize, offset);
                iconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            private void updateIcon(String iconId) {
                // Records the icon's popularity with execute(), so it runs on AsyncTask's serial
                // executor; the result is not used.
                new IconUpdateTask(iconId, account).execute();
            }

            @SuppressWarnings("deprecation")
            private void updateFooters(boolean showFooters) {
                if (iconGrid != null && gridProgress != null) {
                    if (showFooters) {
                        if (iconGrid.getFooterViewsCount() == 0) {
                            final ViewGroup parent = (ViewGroup) gridProgress.getParent();
                            if (parent != null) {
                                parent.removeView(gridProgress);
                            }
                            iconGrid.addFooterView(gridProgress);
                        }
                    } else if (iconGrid.getFooterViewsCount() == 1) {
                        iconGrid.removeFooterView(gridProgress);
                    }
                }
                if (favouritesList != null && listProgress != null) {
                    if (showFooters) {
                        if (favouritesList.getFooterViewsCount() == 0) {
                            final ViewGroup parent = (ViewGroup) listProgress.getParent();
                            if (parent != null) {
                                parent.removeView(listProgress);
                            }
                            favouritesList.addFooterView(listProgress);
                        }
                    } else if (favouritesList.getFooterViewsCount() == 1) {
                        favouritesList.removeFooterView(listProgress);
                    }
                }
            }

            /**
             * Appends rather than replaces, so callers clear icons first when a fresh list is
             * wanted. It records lastQuery so onLoadMore can detect a query change.
             */
            private void setIcons(List<IconInfo> items) {
                icons.addAll(items);
                lastQuery = searchQuery;
                gridAdapter.setItems(this.icons);
                listAdapter.setItems(this.icons);
            }

            /**
             * Report, add-favourite and remove-favourite are enabled or disabled together,
             * following whether an icon is selected.
             */
            private void setMenuEnabled(boolean enabled) {
                Menu menu = toolbar.getMenu();
                menu.findItem(R.id.action_report).setEnabled(enabled);
                menu.findItem(R.id.action_add_favorite).setEnabled(enabled);
                menu.findItem(R.id.action_remove_favorite).setEnabled(enabled);
            }

            @SuppressWarnings("deprecation")
            private void showProgress() {
                final Activity activity = accountActivity;
                if (!activity.isFinishing()) {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(activity.getText(R.string.icon_download_progress_message));
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                loading = true;
                            }
                        });
                    }
                    loading = false;
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }

            private void dismissProgress() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            /**
             * Moves the pagination helper to the grid before switching the flipper, so scrolling
             * the visible view is what requests more pages.
             */
            private void showGrid() {
                paginationHelper.attachTo(iconGrid);
                ViewUtils.setDisplayedChildIfChanged(contentFlipper, 1);
            }

            /**
             * Same as showGrid, but for the own-icons list shown as child 2.
             */
            private void showList() {
                paginationHelper.attachTo(favouritesList);
                ViewUtils.setDisplayedChildIfChanged(contentFlipper, 2);
            }

            /**
             * Runs the base dialog's positive handling first, then passes a settings map, or null
             * when there is no icon, to the listener.
             */
            private void onIconReady(Base64IconInfo icon) {
                onDialogClickPositive();
                listener.onIconSelected((icon == null) ? null : Base64IconUtils.toSettingMap(icon));
            }

            /**
             * Converts the IconInfo into a Base64IconInfo and then fetches its image. In the first
             * callback the argument is closed and the icon is reported without image data. In the
             * second callback, unless the progress dialog was cancelled, the buffer's bytes are
             * copied into the icon before it is reported. The finally block releases the reference
             * and closes the result whether or not anything was reported.
             */
            private void saveIcon(IconInfo info) {
                showProgress();
                final Base64IconInfo icon = (Base64IconInfo) BuildUtils.requireNonNull(Base64IconInfo.fromIconInfo(info));
                ImageFetcher.fetch(Uri.parse(info.getUrl()), new Z0.b_2() {
                    @Override
                    protected void e(Z0.c_2 ignored) {
                        if (ignored != null) {
                            ignored.close();
                        }
                        onIconReady(icon);
                        dismissProgress();
                        IconEditorDialog.this.dismiss();
                    }

                    @Override
                    protected void f(Z0.c_2 result) {
                        T0.a_2 ref = null;
                        try {
                            // When loading is true the progress dialog was cancelled, so nothing
                            // is reported and this dialog is not dismissed from here.
                            if (!loading) {
                                if (result != null && (ref = (T0.a_2) result.getResult()) != null) {
                                    final PooledByteBuffer buffer = (PooledByteBuffer) ref.A();
                                    if (buffer != null) {
                                        Base64IconUtils.setBase64IconFromBuffer(icon, buffer);
                                    }
                                }
                                onIconReady(icon);
                                dismissProgress();
                                IconEditorDialog.this.dismiss();
                            }
                        } finally {
                            T0.a_2.x(ref);
                            if (result != null) {
                                result.close();
                            }
                        }
                    }
                });
            }

            /**
             * Called by the debounce handler. Favourites are filtered locally; any other category
             * reloads from offset 0 with the query sent to the server. It relies on
             * selectedCategory having been set by the spinner.
             */
            void applySearchFromInput(String query) {
                searchQuery = query;
                if (selectedCategory.isFavourite()) {
                    filterIcons(query);
                } else {
                    loadIcons(true, true, 0);
                }
            }

            /**
             * Selection, OK and the menu are reset first because the positions change once the
             * list is filtered. For example, favourites "Sun", "Sunset" and "Moon" with the query
             * "SUN" leave "Sun" and "Sunset".
             */
            private void filterIcons(String query) {
                clearSelection();
                setMenuEnabled(false);
                getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                List<IconInfo> filtered = new ArrayList<IconInfo>();
                for (IconInfo info: favouriteIcons) {
                    // Names and the query are both lowercased before the substring test. An
                    // empty query matches every favourite.
                    if (info.getName().toLowerCase().contains(query.toLowerCase())) {
                        filtered.add(info);
                    }
                }
                // With no match, only the empty view (child 3) is shown; icons keeps its previous
                // contents.
                if (filtered.isEmpty()) {
                    ViewUtils.setDisplayedChildIfChanged(contentFlipper, 3);
                } else {
                    icons.clear();
                    setIcons(filtered);
                    showGrid();
                }
            }

            /**
             * The same position is unchecked in both the grid and the list, since either could
             * have been showing it. selectedIcon itself is not reset here.
             */
            private void clearSelection() {
                if (selectedPosition != AdapterView.INVALID_POSITION) {
                    iconGrid.setItemChecked(selectedPosition, false);
                    favouritesList.setItemChecked(selectedPosition, false);
                }
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Saving starts an image fetch whose callback later reports the icon. The
                        // popularity update runs in parallel and its outcome is ignored.
                        if (selectedIcon != null) {
                            saveIcon(selectedIcon);
                            updateIcon(String.valueOf(selectedIcon.getId()));
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        listener.onCancelled();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        listener.onIconCleared(null);
                        break;
                    default:
                        Logger.warn(TAG, "Unhandled dialog click: which=" + i);
                        break;
                }
                // Every button dismisses the dialog right after its handling; a fetch started by
                // saveIcon still completes afterwards through its callback.
                this.dismiss();
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {
                trackScreen();
                // OK stays disabled until an icon is clicked, which is what enables it in
                // onItemClick.
                getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
            }


            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.search:
                        // The receiver is registered before the editor opens, so a finished widget
                        // settings update dismisses this dialog.
                        registerReceiver();
                        openEditor();
                        break;
                    default:
                        Logger.warn(TAG, "Unhandled View click, id=" + v.getId() + ", v=" + v);
                        break;
                }
            }

            private void unregisterReceiver() {
                // The flag keeps registration and removal paired, so repeated calls neither
                // double-register nor remove an unregistered receiver.
                if (receiverRegistered) {
                    X.a_2.b(getContext()).f(dismissReceiver);
                    receiverRegistered = false;
                }
            }

            private void registerReceiver() {
                if (!receiverRegistered) {
                    X.a_2.b(getContext())
                            .c(dismissReceiver, new IntentFilter(
                                    "com.solnenix.jalvazo.services.ACTION_WIDGET_UPDATE_SETTINGS_FINISHED"));
                    receiverRegistered = true;
                }
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // Runs once after a list row opened the editor: the rows are redrawn and the
                // current category reloads quietly, with footers shown instead of the loading
                // view.
                if (hasFocus && pendingRefresh) {
                    pendingRefresh = false;
                    favouritesList.invalidateViews();
                    loadIcons(true, false, 0);
                }
            }

            private void trackScreen() {
                // Sends a screen view named "Icon Setting" to the application's analytics tracker
                // each time the dialog is shown.
                Tracker tracker = ((App) accountActivity.getApplication()).getTracker();
                tracker.setScreenName("Icon Setting");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the keyboard; the search itself is driven by text changes
                // through the debounce handler. Returning true marks the submit as handled.
                inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke reschedules the search instead of running it straight away.
                searchHandler.scheduleSearch(newText);
                return true;
            }

            @Override
            public void onLoadMore(int offset) {
                // When the query changed since the shown icons were loaded, the list is cleared
                // and the loading view is shown. For example, icons loaded for "cat" followed by
                // typing "dog" make the next page start from an empty list; with an unchanged
                // query the page is appended under footers.
                final boolean clearExisting = !Objects.equal(searchQuery, lastQuery);
                loadIcons(clearExisting, clearExisting, offset);
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Before switching, a query restored from the saved icon is cleared when leaving
                // that icon's own category, so it applies only to the first category viewed.
                IconCategory category = (IconCategory) adapterView.getItemAtPosition(position);
                if (selectedCategory != null) {
                    if (icon != null && icon.getCategoryId() != null
                            && selectedCategory.getId() == icon.getCategoryId()) {
                        searchQuery = "";
                        searchView.setQuery("", false);
                    }
                }
                selectedCategory = category;
                searchView.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);

                // Favourites come from memory, not the server. Pagination turns on only when their
                // count exactly fills a page, and the grid is shown straight away.
                if (selectedCategory.isFavourite()) {
                    List<IconInfo> newIcons = new ArrayList<>(favouriteIcons);
                    icons.clear();
                    setIcons(newIcons);
                    paginationHelper.setEnabled(newIcons.size() == pageSize);
                    showGrid();
                } else {
                    loadIcons(true, true, 0);
                }
                // A new category invalidates any selection, so OK and the menu are disabled if
                // they were enabled.
                Button ok = getButton(BUTTON_POSITIVE);
                if (ok.isEnabled()) {
                    ok.setEnabled(false);
                    setMenuEnabled(false);
                }

                // Only one of add-favourite and remove-favourite is visible, depending on whether
                // the favourites category is selected.
                toolbar.getMenu().findItem(R.id.action_add_favorite).setVisible(!selectedCategory.isFavourite());
                toolbar.getMenu().findItem(R.id.action_remove_favorite).setVisible(selectedCategory.isFavourite());

                clearSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The add action is hidden for icons that are already favourites. A null item,
                // such as one at a header or footer position, changes no selection.
                IconInfo info = (IconInfo) adapterView.getItemAtPosition(position);
                boolean isFavourite = favouriteIcons.contains(info);
                toolbar.getMenu().findItem(R.id.action_add_favorite).setVisible(!isFavourite);
                if (info != null) {
                    Button ok = getButton(BUTTON_POSITIVE);
                    // OK and the menu are enabled on the first valid click only; later clicks just
                    // move the selection.
                    if (!ok.isEnabled()) {
                        ok.setEnabled(true);
                        setMenuEnabled(true);
                    }
                    selectedIcon = info;
                    selectedPosition = position;
                }
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                IconInfo info = (IconInfo) adapterView.getItemAtPosition(position);
                // Long click opens the editor for that icon. The dialog stays open only when the
                // account's remoteId equals the icon's author, that is for the user's own icons.
                IconEditorActivity.startForEditWithCallback(getContext(), info, saveListener);
                if (!account.remoteId.equals(info.getAuthor())) {
                    IconEditorDialog.this.dismiss();
                }
                return true;
            }

            // Debounces query changes: only the last query typed within a second is searched
            private final class SearchHandler extends Handler {
                /**
                 * The handler keeps only a weak reference, and a dialog that has been collected is
                 * simply skipped when the message fires.
                 */
                private final WeakReference<IconEditorDialog> dialogRef;

                SearchHandler(Looper looper, IconEditorDialog dialog) {
                    super(looper);
                    dialogRef = new WeakReference<>(dialog);
                }

                void scheduleSearch(String query) {
                    // Removing any pending message of type 1 before posting restarts the 1000 ms
                    // delay on each call. Typing "s", "su" and "sun" within a few hundred
                    // milliseconds searches "sun" once, one second after the last key.
                    removeMessages(1);
                    sendMessageDelayed(obtainMessage(1, query), 1000);
                }

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        IconEditorDialog dialog = dialogRef.get();
                        if (dialog != null) {
                            // The query text travels in msg.obj and must be non-null.
                            dialog.applySearchFromInput((String) BuildUtils.requireNonNull(msg.obj));
                        }
                    } else {
                        super.handleMessage(msg);
                    }
                }
            }

            /**
             * Rows of the own-icons list. Each row has a rename button, which opens
             * UpdateIconDialog, and a select button, which opens the editor through
             * updateListener.
             */
            private final class IconListAdapter extends UriCachingAdapter {
                private final Activity activity;
                private final IconEditorDialog dialog;
                private AccountVO account;
                private EditorCallback callback;
                @SuppressWarnings("unused")
                private final ActivityWidgetPreference.ActivityPreferenceData prefData;

                IconListAdapter(Activity activity, IconEditorDialog dialog, AccountVO account,
                                ActivityWidgetPreference.ActivityPreferenceData data) {
                    super(activity);
                    this.activity = activity;
                    this.dialog = dialog;
                    this.account = account;
                    this.prefData = data;
                }

                /**
                 * Converts the renamed icon and fetches its image, writing the bytes into the
                 * Base64IconInfo unless the progress dialog was cancelled. In both callbacks the
                 * progress dialog is closed and the fetch result is closed.
                 */
                private void applyIcon(IconInfo info) {
                    final Base64IconInfo icon = (Base64IconInfo) BuildUtils.requireNonNull(Base64IconInfo.fromIconInfo(info));
                    dialog.showProgress();
                    ImageFetcher.fetch(Uri.parse(info.getUrl()), new Z0.b_2() {
                        @Override
                        protected void e(Z0.c_2 ignored) {
                            if (ignored != null) {
                                ignored.close();
                            }
                            dialog.dismissProgress();
                        }

                        @Override
                        protected void f(Z0.c_2 result) {
                            T0.a_2 ref = null;
                            try {
                                if (!dialog.loading) {
                                    if (result != null && (ref = (T0.a_2) result.getResult()) != null) {
                                        final PooledByteBuffer buffer = (PooledByteBuffer) ref.A();
                                        if (buffer != null) {
                                            Base64IconUtils.setBase64IconFromBuffer(icon, buffer);
                                        }
                                    }
                                    dialog.dismissProgress();
                                }
                            } finally {
                                T0.a_2.x(ref);
                                if (result != null) {
                                    result.close();
                                }
                            }
                        }
                    });

                }

                private void selectIcon(final IconInfo info) {
                    // The callback is notified before the editor starts; in the dialog it sets
                    // pendingRefresh, so the list reloads when focus returns.
                    if (!activity.isFinishing()) {
                        if (callback != null) {
                            callback.onCancelled();
                        }
                        IconEditorActivity.startForEditWithCallback(activity, info, updateListener);
                        c1.c_2.b().b(parseUri(info.getUrl()));
                    }
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Uses the view-holder pattern so that recycled rows skip the findViewById
                    // lookups.
                    IconListViewHolder holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.row_icon_list, parent, false);
                        holder = new IconListViewHolder();
                        holder.iconView = (OverlayPixelatedDraweeView) convertView.findViewById(android.R.id.icon);
                        holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
                        holder.renameButton = convertView.findViewById(R.id.rename);
                        holder.selectButton = convertView.findViewById(R.id.select);
                        convertView.setTag(holder);
                    } else {
                        holder = (IconListViewHolder) convertView.getTag();
                    }

                    final IconInfo info = (IconInfo) getItem(position);
                    holder.titleView.setText(info.getName());
                    holder.iconView.setControllerFromUri(parseUri(info.getUrl()), null);

                    // New listeners are created on each bind so that a recycled row acts on its
                    // current item rather than the item it showed before.
                    holder.renameButton.setOnClickListener(new IconRenameClickListener(info));
                    // Child buttons are made non-focusable because focusable children in a
                    // ListView row stop the row's own item click from firing.
                    holder.renameButton.setFocusable(false);
                    holder.selectButton.setOnClickListener(new IconSelectClickListener(info));
                    holder.selectButton.setFocusable(false);

                    return convertView;
                }

                public void setAccount(AccountVO account) {
                    this.account = account;
                }

                public void setCallback(EditorCallback callback) {
                    this.callback = callback;
                }

                private final class IconListViewHolder {
                    OverlayPixelatedDraweeView iconView;
                    TextView titleView;
                    View renameButton;
                    View selectButton;
                }

                /**
                 * Opens the rename dialog only when the activity is alive and an account is known,
                 * and handles its result.
                 */
                private final class IconRenameClickListener implements View.OnClickListener, PublishIconDialog.ResultCallback {
                    private final IconInfo icon;

                    public IconRenameClickListener(IconInfo icon) {
                        this.icon = icon;
                    }

                    @Override
                    public void onClick(View view) {
                        if (!activity.isFinishing() && account != null) {
                            new UpdateIconDialog(activity, account, this, icon).show();
                        }
                    }

                    @Override
                    public void onRenameStarted() {
                        // do nothing
                    }

                    @Override
                    public void onRenameResult(RequestResult2 result) {
                        if (!activity.isFinishing()) {
                            // Errors show a toast that depends on connectivity: a server-error
                            // message when a network is connected, and a connection-required
                            // message otherwise.
                            if (result.exception != null) {
                                ToastHelper.getInstance().showToast(activity.getApplicationContext(),
                                        NetworkUtils.isNetworkConnected(activity) ? R.string.internal_server_error : R.string.internet_connection_required,
                                        Toast.LENGTH_LONG);
                            } else if (result.result != null
                                    && !Objects.equal(icon.getName(), ((Base64IconInfo) result.result).getName())) {
                                // Only a result whose name differs from the current one updates
                                // the shown IconInfo, re-fetches its image and redraws the rows;
                                // an unchanged name does nothing.
                                icon.setName(((Base64IconInfo) result.result).getName());
                                applyRenamedIcon((Base64IconInfo) result.result);
                                notifyDataSetChanged();
                            }
                        }
                    }

                    private void applyRenamedIcon(Base64IconInfo iconInfo) {
                        applyIcon(iconInfo);
                    }

                    @Override
                    public void onRenameCanceled() {
                        // do nothing
                    }
                }

                /**
                 * Binds the select button of one row to selectIcon for that row's item.
                 */
                private final class IconSelectClickListener implements View.OnClickListener {
                    private final IconInfo icon;

                    IconSelectClickListener(IconInfo info) {
                        icon = info;
                    }

                    @Override
                    public void onClick(View view) {
                        selectIcon(icon);
                    }
                }
            }

            /**
             * The closed spinner shows the category name alone; the dropdown rows also show a
             * divider at group boundaries.
             */
            private final class CategorySpinnerAdapter extends ObjectListAdapter {
                CategorySpinnerAdapter(Context context) {
                    super(context);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView v;
                    if (convertView == null) {
                        v = (TextView) getInflater().inflate(R.layout.row_trigger_eventtype_spinner,
                                parent, false);
                    } else {
                        v = (TextView) convertView;
                    }
                    IconCategory category = (IconCategory) getItem(position);
                    v.setText(category.getName());
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    ViewGroup vg;
                    if (convertView == null) {
                        vg = (ViewGroup) getInflater()
                                .inflate(R.layout.row_trigger_eventtype, parent, false);
                    } else {
                        vg = (ViewGroup) convertView;
                    }

                    final IconCategory category = (IconCategory) getItem(position);
                    final TextView textView = (TextView) vg.findViewById(2131297121);
                    textView.setText(category.getName());

                    final View divider = vg.findViewById(R.id.divider);
                    if (isGroupStart(position)) {
                        divider.setVisibility(View.VISIBLE);
                    } else {
                        divider.setVisibility(View.GONE);
                    }
                    return vg;
                }

                // A divider is shown where a new category group starts, but not above the first item
                private boolean isGroupStart(Integer pos) {
                    // With group ids 1, 1, 2 at positions 0, 1 and 2, only position 2 gets a
                    // divider.
                    return (pos != 0) && (((IconCategory) getItem(pos)).getGroupId()
                            != ((IconCategory) getItem(pos - 1)).getGroupId());
                }
            }

            /**
             * Grid cells showing each icon's image and name, filled from the shared icons list.
             */
            private final class IconGridAdapter extends UriCachingAdapter {
                IconGridAdapter(Context context) {
                    super(context);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    IconGridViewHolder holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.row_icon_grid, parent, false);
                        holder = new IconGridViewHolder();
                        holder.iconView = (OverlayPixelatedDraweeView) convertView.findViewById(android.R.id.icon);
                        holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (IconGridViewHolder) convertView.getTag();
                    }

                    final IconInfo info = (IconInfo) getItem(position);
                    holder.titleView.setText(info.getName());
                    holder.iconView.setControllerFromUri(parseUri(info.getUrl()), null);

                    return convertView;
                }

                private final class IconGridViewHolder {
                    OverlayPixelatedDraweeView iconView;
                    TextView titleView;
                }
            }

            /**
             * Fetches the category list off the main thread. A CertificateException is wrapped
             * into the result so onPostExecute handles it like any other error.
             */
            private final class CategoriesLoadTask extends AsyncTask<Void, Void, RequestResult<List<IconCategory>>> {

                private final AccountVO account;
                private final String taskName = "CategoriesLoadTask";

                CategoriesLoadTask(AccountVO account) {
                    this.account = account;
                }

                @Override
                protected RequestResult<List<IconCategory>> doInBackground(Void... voids) {
                    // Renames the worker thread so it can be identified while the request runs.
                    Thread.currentThread().setName(taskName);
                    RequestResult<List<IconCategory>> result;
                    try {
                        result = JalvaZoWeb.Icons.getCategories(
                                accountActivity.getApplicationContext(),
                                ApiClientFactory.getInstance(accountActivity).getDefaultRequestFactory(),
                                account);
                    } catch (CertificateException e) {
                        result = new RequestResult<>(e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(RequestResult<List<IconCategory>> result) {
                    // The result is ignored if the dialog has closed or the activity is finishing.
                    if (isShowing() && !accountActivity.isFinishing()) {
                        if (result.exception != null) {
                            ToastHelper.getInstance().showText(accountActivity.getApplicationContext(),
                                    accountActivity.getText(NetworkUtils.getErrorStringRes(result.exception, false)),
                                    Toast.LENGTH_LONG);
                            // A failed load shows an error toast and closes the dialog, since
                            // there are no categories to show.
                            dismiss();
                        } else {
                            List<IconCategory> categories = result.result;
                            // The favourites category is inserted at index 3 only when favourites
                            // exist; the menu actions use the same index.
                            if (!favouriteIcons.isEmpty()) {
                                categories.add(3, favouriteCategory);
                            }
                            categoryAdapter.setItems(categories);
                            // Selects the category the saved icon belongs to. setSelection then
                            // fires onItemSelected, which starts the icon load for that category.
                            if (icon.getCategoryId() != null) {
                                for (IconCategory category : categories) {
                                    if (icon.getCategoryId().equals(category.getId())) {
                                        int position = categories.indexOf(category);
                                        categorySpinner.setSelection(position, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Fetches one page of icons for a fixed category, query, limit and offset, captured
             * when the task was created, so later changes to the dialog do not alter a request
             * already in flight.
             */
            private final class IconsLoadTask extends AsyncTask<Void, Void, RequestResult<List<IconInfo>>> {

                private final AccountVO account;
                private final IconCategory category;
                private final String query;
                private final boolean clearExisting;
                private final boolean showLoading;
                private final int limit;
                private final int offset;
                private final String taskName = "IconInfoLoadTask";
                private long startTime;

                IconsLoadTask(AccountVO account, IconCategory category, String query,
                              boolean clearExisting, boolean showLoading, int limit, int offset) {
                    this.account = account;
                    this.category = category;
                    this.query = query;
                    this.clearExisting = clearExisting;
                    this.showLoading = showLoading;
                    this.limit = limit;
                    this.offset = offset;
                }

                @Override
                protected RequestResult<List<IconInfo>> doInBackground(Void... voids) {
                    Thread.currentThread().setName(taskName);
                    RequestResult<List<IconInfo>> result;
                    try {
                        result = JalvaZoWeb.Icons.getIcons(
                                accountActivity.getApplicationContext(),
                                ApiClientFactory.getInstance(accountActivity).getDefaultRequestFactory(),
                                account,
                                category.getId(),
                                limit, offset, query);

                    } catch (CertificateException e) {
                        result = new RequestResult<>(e);
                    }
                    return result;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the main thread before the request. It starts the timer
                    // for the load-time analytics and, when asked, empties the list and shows the
                    // loading view. Footers appear only when the loading view is not used, which
                    // is the paging case.
                    startTime = SystemClock.uptimeMillis();
                    if (clearExisting) {
                        icons.clear();
                    }
                    if (showLoading) {
                        ViewUtils.setDisplayedChildIfChanged(contentFlipper, 0);
                    }
                    updateFooters(!showLoading);
                }

                @Override
                protected void onPostExecute(RequestResult<List<IconInfo>> result) {
                    if (IconEditorDialog.this.isShowing() && !accountActivity.isFinishing()) {
                        // The elapsed time from onPreExecute is sent as timing data under "Icon
                        // Setting".
                        AnalyticsUtils.sendTiming(AnalyticsUtils.getTracker(accountActivity),
                                "Icon Setting", "Icons List Load", SystemClock.uptimeMillis() - startTime);
                        if (result.exception != null) {
                            // On error, pagination is switched back on and the footers are hidden
                            // before the toast, then the dialog closes.
                            paginationHelper.setEnabled(true);
                            updateFooters(false);
                            ToastHelper.getInstance().showText(accountActivity.getApplicationContext(),
                                    accountActivity.getText(NetworkUtils.getErrorStringRes(result.exception, false)),
                                    Toast.LENGTH_LONG);
                            dismiss();
                        } else {
                            List<IconInfo> items = (List<IconInfo>) BuildUtils.requireNonNull(result.result);
                            // The new page is appended. The empty view appears only when the whole
                            // list is still empty; otherwise the own-icons category uses the list
                            // and every other category uses the grid.
                            setIcons(items);
                            if (icons.isEmpty()) {
                                ViewUtils.setDisplayedChildIfChanged(contentFlipper, 3);
                            } else {
                                if (category.isMyIconsCategory()) {
                                    showList();
                                } else {
                                    showGrid();
                                }
                            }
                            // Paging continues only after a full page: with a pageSize of 30, 30
                            // returned icons keep it on and 12 switch it off.
                            paginationHelper.setEnabled(items.size() == pageSize);
                            updateFooters(false);
                        }
                    } else {
                        // When the dialog is gone, pagination is switched back on and nothing is
                        // shown.
                        paginationHelper.setEnabled(true);
                    }
                }
            }

            /**
             * Fire-and-forget popularity record for the chosen icon. The id and account come from
             * the constructor, and errors are only printed.
             */
            private final class IconUpdateTask extends AsyncTask<String, Void, String> {
                AccountVO account;
                String iconId;

                IconUpdateTask(String iconId, AccountVO account) {
                    this.account = account;
                    this.iconId = iconId;
                }

                @Override
                protected String doInBackground(String... iconIds) {
                    try {
                        JalvaZoWeb.Icons.recordIconPopularity(IconEditorDialog.this.getContext().getApplicationContext(),
                                ApiClientFactory.getInstance(getContext()).getDefaultRequestFactory(), account, iconId);

                    } catch (IOException | CertificateException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }
        }
    }

    /**
     * Implemented by the dialog's editorCallback; the list adapter calls it just before it opens
     * the editor for a row.
     */
    interface EditorCallback {
        void onCancelled();
    }
}
