/*
 * Provides a widget setting whose value is an icon, edited through a picker dialog tied to the
 * signed-in account that browses icon categories and icons from the web service.
 * IconWidgetPreference.edit builds an ActivityPreferenceData from its extras and wraps it in
 * IconPickerPreferenceDialog, whose createDialog creates an IconPickerDialog and receives its
 * outcome through IconSelectionListener, turning it into a stored Map value. Inside the picker,
 * categories load when the window attaches, and choosing a category either starts a paged
 * IconInfoLoadTask or shows the favourites kept in AppSettings. Search text is debounced by
 * SearchHandler before it triggers a reload or a local filter. Loaded icons accumulate in one
 * shared items list that feeds both the grid and the list adapter, and a ViewAnimator switches
 * between progress, grid, list and empty children.
 */
package com.solnenix.jalvazo.pelraro.config.icon;

import app.widget.config.AbstractWidgetConfigurationAdapter;
import account.AccountStore;
import image.ImageFetcher;
import images.ImageCache;
import settings.AppSettings;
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
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.util.Objects;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptor;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.icon.editor.UpdateIconDialog;
import com.solnenix.jalvazo.pelraro.config.icon.editor.IconEditorActivity;
import com.solnenix.jalvazo.pelraro.config.icon.editor.PublishIconDialog;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.helpers.EndlessScrollListener;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.IconCategory;
import com.solnenix.jalvazo.model.web.IconInfo;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preference row for an icon-valued widget setting; clicking it opens the picker dialog, and value
 * changes rewrite the row's text.
 */
public class IconWidgetPreference extends ActivityWidgetPreference
{
	public IconWidgetPreference(Activity activity) {
		super(activity);
	}

	@Override
	public BasePreference.DialogPreference2 edit() {
		// Gathers the schema property, descriptor and property key from the preference's extras,
		// bundles them with the device id and widget container, and passes the current value to
		// the picker wrapper. The current widget value is cast to Map, so it must be a Map or
		// null.
		WidgetSettingsSchemaProperty schema =
				AbstractWidgetConfigurationAdapter.getPropertyFromExtras(this);
		WidgetSettingsDescriptor descriptor =
				AbstractWidgetConfigurationAdapter.getDescriptorFromExtras(this);
		String propertyKey = AbstractWidgetConfigurationAdapter.getPropertyKeyFromExtras(this);

		Object widgetValue = getWidgetValue();

		CharSequence editorTitle = getEditorTitle();
		ActivityPreferenceData preferenceData = new ActivityPreferenceData(getJalvaZoDeviceId(),
				descriptor, schema, propertyKey, getWidgetContainer());
		BasePreference.DialogPreference2 editor = new IconPickerPreferenceDialog(getActivity(), preferenceData,
				getInternalListener(), editorTitle, this, (Map) widgetValue);
		return editor.edit();
	}

	@Override
	public void onClick() {
		edit();
	}

	/**
	 * Left empty, so this preference launches no activity; editing goes through the dialog opened
	 * by edit.
	 */
	@Override
	protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {

	}

	@Override
	protected void onValueChanged(Object value)
	{
		// Narrows the untyped value to the Map overload below; a value that is not a Map would
		// throw ClassCastException here.
		onValueChanged((Map) value);
	}


	/**
	 * Inside an array the icon name becomes the row title and the summary is cleared; otherwise
	 * the name is the summary. A null map or one without "name" yields null text, while {id=7,
	 * name=Sun} gives "Sun".
	 */
	protected void onValueChanged(Map value) {
		super.onValueChanged(value);

		// using the icon name as summary
		Object nameValue = value == null ? null : value.get("name");
		String summaryText = nameValue == null ? null : nameValue.toString();
		if( isInArray() )
		{
			setTitle(summaryText);
			setSummary(null);
		}
		else
			setSummary(summaryText);
	}

	/**
	 * Adapts the picker to the DialogPreference2 contract: it supplies no view of its own, builds
	 * an IconPickerDialog instead, and translates the picker's callbacks into setValue followed by
	 * onDialogClickPositive.
	 */
	public static final class IconPickerPreferenceDialog extends BasePreference.DialogPreference2 {

		private final ActivityPreferenceData data;
		/**
		 * Handles every picker outcome, not only cancellation. A selected icon becomes a
		 * three-entry map whose "icon" entry is the downloaded data when present and the URL
		 * otherwise. A cleared result is converted by Base64IconUtils.toSettingMap. A null icon in
		 * either case stores null, which is how the clear button empties the setting. Cancelling
		 * does nothing here.
		 */
		private final IconPickerDialog.IconSelectionListener dialogCancelListener =
				new IconPickerDialog.IconSelectionListener() {
					@Override
					public void onIconSelected(Base64IconInfo iconInfo) {
						Object newValue = null;
						if (iconInfo != null) {
							ArrayMap iconValuesMap = new ArrayMap(3);
							iconValuesMap.put("id", iconInfo.getId());
							iconValuesMap.put("name", iconInfo.getName());
							iconValuesMap.put("icon", iconInfo.getData() != null ? iconInfo.getData()
									: iconInfo.getUrl());
							newValue = iconValuesMap;
						}
						setValue(newValue);
						onDialogClickPositive();
					}

					@Override
					public void onIconCleared(Base64IconInfo iconInfo) {
						Object newValue = null;
						if (iconInfo != null) {
							Map iconValuesMap = Base64IconUtils.toSettingMap(iconInfo);
							newValue = iconValuesMap;
						}
						setValue(newValue);
						onDialogClickPositive();
					}

					@Override
					public void onCancelled() {

					}
				};

		public IconPickerPreferenceDialog(Activity activity, ActivityPreferenceData data, EditorListener listener,
										   CharSequence title, BasePreference basePreference, Map defaultValue) {
			super(activity, listener, title, basePreference, defaultValue);
			this.data = data;
		}

		@Override
		protected View onCreateDialogView(Activity activity) {
			return null;
		}

		@Override
		protected Dialog createDialog() {
			// The current value is passed so the picker can decide whether to offer the clear
			// button.
			Map valueMap = (Map) getValue();

			IconPickerDialog dialog = new IconPickerDialog(getContext(), data, valueMap);
			dialog.setSelectionListener(dialogCancelListener);
			dialog.setCancelable(true);
			// A Dialog keeps a single OnCancelListener, so this replaces the one the picker's
			// constructor installed, and setCancelable(true) above overrides the constructor's
			// false. A back-press cancel therefore reaches onDialogCancel rather than
			// IconSelectionListener.onCancelled.
			dialog.setOnCancelListener((DialogInterface di) -> {
				IconPickerPreferenceDialog.this.handleCancel(di);
			});
			return dialog;
		}

		private void handleCancel(DialogInterface di) {
			onDialogCancel();
		}

		/**
		 * Picker dialog tied to the signed-in account, with a category spinner, a search view, an
		 * icon grid and a list for the user's own icons. It tracks the current selection, the
		 * query and the in-flight tasks, and reports results through the listener set by
		 * setSelectionListener.
		 */
		private static final class IconPickerDialog extends AlertDialog
				implements EndlessScrollListener.OnLoadMoreListener, SearchView.OnQueryTextListener,
				AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
				AdapterView.OnItemSelectedListener, DialogInterface.OnShowListener,
				DialogInterface.OnClickListener, View.OnClickListener {

			/**
			 * Loaded per device from AppSettings; the toolbar menu changes this in-memory set and
			 * the persisted copy together.
			 */
			private final Set favouriteIcons;
			private final IconCategory favouriteCategory;

			/**
			 * Drives paging: it is attached to whichever of grid or list is visible, and it is
			 * disabled when no further page can exist.
			 */
			private final EndlessScrollListener scrollHelper;
			private final SearchHandler searchHandler;
			private final List items;
			private InputMethodManager inputMethodManager;
			private ViewAnimator contentAnimator;
			private Spinner categorySpinner;
			private CategorySpinnerAdapter categoryAdapter;
			private CategoriesLoadTask categoriesTask;
			private IconInfoLoadTask infoLoadTask;
			private Toolbar toolbar;
			private ListView listView;
			private IconListAdapter listAdapter;
			private View listFooter;
			private GridViewWithHeaderAndFooter gridView;
			private IconGridAdapter gridAdapter;
			private View gridFooter;
			private SearchView searchView;
			private View searchBackdrop;
			/**
			 * query is the latest debounced search text; appliedQuery is the text the current
			 * items were loaded with, recorded in setItems. onLoadMore compares the two to decide
			 * whether paging must restart.
			 */
			private String query;
			private String appliedQuery;
			private IconCategory selectedCategory;
			private IconSelectionListener listener;
			/**
			 * -1 means nothing is checked; clearSelection only unchecks a real position.
			 */
			private int selectedPosition = -1;
			private IconInfo selectedIcon;
			private ProgressDialog progressDialog;
			/**
			 * Set when the user cancels the progress dialog; download callbacks check it and then
			 * skip reporting the result.
			 */
			private boolean loadCancelled;
			/**
			 * Set just before the icon editor opens from a list row, so the list reloads when the
			 * dialog regains focus.
			 */
			private boolean pendingRefresh;
			private AccountVO account;
			private int gridColumns;
			/**
			 * Guards registerReceiver and unregisterReceiver, so the receiver is added at most
			 * once and is only removed after it was added.
			 */
			private boolean receiverRegistered;
			private final BaseActivity activity;
			private final ActivityPreferenceData preferenceData;

			/**
			 * Closes the picker when a local broadcast with the widget-settings-finished action
			 * arrives. It is registered only after a backdrop click has opened the editor.
			 */
			private final BroadcastReceiver dismissReceiver = new
					BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							dismiss();
						}
					};

			private void registerReceiver() {
				if (!receiverRegistered) {
					LocalBroadcastManager.getInstance(getContext()).registerReceiver(dismissReceiver, new IntentFilter("com.solnenix.jalvazo.services.ACTION_WIDGET_UPDATE_SETTINGS_FINISHED"));
					receiverRegistered = true;
				}
			}

			private void unregisterReceiver() {
				if (receiverRegistered) {
					LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dismissReceiver);
					receiverRegistered = false;
				}
			}

			/**
			 * Builds the whole view and the buttons up front. If the host is not a
			 * BaseAccountActivity, or its account is not loaded, the dialog dismisses itself at
			 * once and account stays null. Otherwise the account is stored in AccountStore and
			 * given to the list adapter, and paging and the list observer are connected.
			 */
			private IconPickerDialog(Activity activity, ActivityPreferenceData preferenceData,
									 Map valueMap) {
				super(activity);
				items = new ArrayList();
				scrollHelper = new EndlessScrollListener();
				searchHandler = new SearchHandler(Looper.getMainLooper(), this);
				favouriteIcons = AppSettings.getInstance(activity).getFavouriteIcons(preferenceData.deviceId);
				favouriteCategory = IconCategory.favouriteCategory(activity);
				this.preferenceData = preferenceData;

				inputMethodManager = (InputMethodManager) activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				setOnShowListener(this);
				LayoutInflater inflater = activity.getLayoutInflater();

				View contentView = createView(activity, inflater);

				setView(contentView);
				// The clear (neutral) button appears only for an "icon"-class property whose
				// current value already has an id.
				if ("icon".equals(preferenceData.schemaProperty.getObjectClass()) && valueMap != null &&
						valueMap.get("id") != null) {
					setButton(BUTTON_NEUTRAL, activity.getText(R.string.jalvazo_nothing),
							this);
				}
				setButton(BUTTON_NEGATIVE, activity.getText(R.string.jalvazo_cancel),
						this);
				setButton(BUTTON_POSITIVE, activity.getText(R.string.jalvazo_select),
						this);
				// Both this setting and the cancel listener below are replaced by the wrapper's
				// createDialog, which runs after construction.
				setCancelable(false);
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onCancelled();
						}
					}
				});

				if (activity instanceof BaseAccountActivity) {
					this.activity = (BaseActivity) activity;
					AccountVO accountVO = ((BaseAccountActivity) activity).getAccountVO();
					if (accountVO == null) {
						Logger.warn("IconEditorDialog", "The AccountActivity AccountVO is not loaded");
						dismiss();
					} else {
						account= accountVO;
						AccountStore.getInstance(activity).setAccount(account);
						listAdapter.setAccount(account);
						listAdapter.registerDataSetObserver(dataObserver);
						scrollHelper.setLoadMoreListener(this);
					}
				} else {
					this.activity = null;
					Logger.warn("IconEditorDialog", "The Activity must be AccountActivity");
					dismiss();
				}
			}

			@Override
			public void onLoadMore(int currentPage) {
				// If the search text changed since the items were loaded, the list is reset and
				// full progress is shown instead of appending. With query "star" and appliedQuery
				// "st", newQuery is true; with both "st", the next page is appended with only the
				// footer spinner. currentPage is passed through unchanged as the offset.
				boolean newQuery = !Objects.equal(query, appliedQuery);
				startInfoLoad(newQuery, newQuery, currentPage);
			}

			@Override
			public void onClick(View v) {
				// Only the search backdrop uses this listener. Clicking it arms the dismiss
				// receiver before opening the editor.
				int id = v.getId();
				switch (id) {
					case R.id.background:
						registerReceiver();
						openEditor();
						break;

					default:
						Logger.warn("IconEditorDialog", "Unhandled View click, id=" +
								id + ", v=" + v);
						break;
				}
			}

			/**
			 * Runs when the search view expands: the spinner and the backdrop are hidden.
			 */
			private void hideCategorySpinner(View v) {
				categorySpinner.setVisibility(View.INVISIBLE);
				searchBackdrop.setVisibility(View.INVISIBLE);
			}

			/**
			 * Runs when the search view closes; returning false lets SearchView carry on with its
			 * default close handling.
			 */
			private boolean showCategorySpinner() {
				categorySpinner.setVisibility(View.VISIBLE);
				searchBackdrop.setVisibility(View.VISIBLE);
				return false;
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				// Switching category unchecks the previous item and disables Select and the
				// toolbar actions, because the old item set is gone. Favourites are shown straight
				// from the local set; other categories start a fresh server load from offset 0
				// with full progress.
				selectedCategory = (IconCategory) parent.getItemAtPosition(position);
				searchView.setVisibility(View.VISIBLE);
				searchBackdrop.setVisibility(View.VISIBLE);

				boolean favourite = selectedCategory.isFavourite();
				if (favourite) {
					List icons = new ArrayList(favouriteIcons);
					items.clear();
					setItems(icons);
					// Favourites are all local, so there is no further page to load.
					scrollHelper.setEnabled(false);
					showGridResults();
				} else {
					startInfoLoad(true, true, 0);
				}

				View button = getButton(BUTTON_POSITIVE);
				if (button.isEnabled()) {
					button.setEnabled(false);
					setMenuEnabled(false);
				}

				// The add action is offered outside favourites, and the reset action only inside
				// favourites.
				Menu menu = toolbar.getMenu();
				menu.findItem(R.id.menu_icon_add).setVisible(!favourite);
				menu.findItem(R.id.menu_icon_reset).setVisible(favourite);

				clearSelection();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Records the clicked icon as the selection and enables Select and the toolbar
				// actions on the first pick. The add action is hidden for icons already in
				// favourites, which relies on how the Set compares IconInfo objects.
				IconInfo icon = (IconInfo) parent.getItemAtPosition(position);
				boolean isInFavorites = favouriteIcons.contains(icon);
				Menu menu = toolbar.getMenu();
				MenuItem menuItem = menu.findItem(R.id.menu_icon_add);
				menuItem.setVisible(!isInFavorites);

				if (icon != null) {
					Button button = getButton(BUTTON_POSITIVE);
					if (!button.isEnabled()) {
						button.setEnabled(true);
						setMenuEnabled(true);
					}
					selectedIcon = icon;
					selectedPosition = position;
				}
			}

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
										   long id) {
				// Opens the editor for the long-pressed icon and consumes the event. The picker
				// stays open only when the current account is the icon's author; for other icons
				// it is dismissed. Reads account.remoteId, so it needs a loaded account.
				IconInfo icon = (IconInfo) parent.getItemAtPosition(position);
				if (icon == null) {
					return false;
				}
				IconEditorActivity.startForEdit(getContext(), preferenceData, icon);
				if (!account.remoteId.equals(icon.getAuthor())) {
					dismiss();
				}
				return true;
			}

			/**
			 * Cancels with interruption only while the previous task is unfinished. A cancelled
			 * AsyncTask skips onPostExecute, so a superseded request cannot overwrite newer
			 * categories.
			 */
			private void cancelCategoriesLoad() {
				if (categoriesTask != null) {
					if (categoriesTask.getStatus() != AsyncTask.Status.FINISHED) {
						categoriesTask.cancel(true);
					}
				}
			}

			@Override
			protected void onStop() {
				super.onStop();
				// Drops any pending debounced search, so applyQuery cannot run after the dialog
				// stops.
				searchHandler.removeCallbacksAndMessages(null);
				dismissProgress();
			}

			@Override
			public void onAttachedToWindow() {
				super.onAttachedToWindow();
				// Categories are requested on every attach; startCategoriesLoad cancels an older
				// unfinished request first.
				startCategoriesLoad();
			}

			@Override
			public void onDetachedFromWindow() {
				// Stops listening for the dismiss broadcast and cancels both background loads, so
				// their results do not reach detached views.
				super.onDetachedFromWindow();
				unregisterReceiver();
				cancelCategoriesLoad();
				cancelInfoLoad();
			}

			private void cancelInfoLoad() {
				if (infoLoadTask != null) {
					if (infoLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
						infoLoadTask.cancel(true);
					}
				}
			}

			@Override
			public void onShow(DialogInterface dialog) {
				trackScreen();
				// Select starts disabled until an icon is clicked. AlertDialog buttons exist only
				// once the dialog is created, so this is done here and not in the constructor.
				Button button = getButton(BUTTON_POSITIVE);
				button.setEnabled(false);
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive starts a download of the selected icon, whose callback later reports
				// through onIconCleared, and records the icon's popularity in the background; with
				// no selection it only closes. Neutral reports a null icon, which clears the
				// setting, and negative reports cancellation. Every branch then dismisses the
				// picker, while any download still reports when it completes.
				switch (which) {
					case BUTTON_POSITIVE:
						if (selectedIcon != null) {
							downloadIcon(selectedIcon);
							refreshIconById(String.valueOf(selectedIcon.getId()));
						}
						break;

					case BUTTON_NEUTRAL:
						if (listener != null) {
							listener.onIconCleared(null);
						}
						break;

					case BUTTON_NEGATIVE:
						if (listener != null) {
							listener.onCancelled();
						}
						break;

					default:
						Logger.warn("IconEditorDialog", "Unhandled dialog click: which=" +
								which);
						break;
				}

				dismiss();
			}

			private void refreshIconById(String id) {
				// Runs on AsyncTask's default serial executor; the task returns null and nothing
				// reads its result.
				new IconSearchTask(id, account).execute(new String[0]);
			}

			/**
			 * Given to the list adapter, so opening the editor from a row marks the list for a
			 * reload when focus returns.
			 */
			private final IconListAdapter.OnItemActionListener listCallback = new IconListAdapter.OnItemActionListener() {
				@Override
				public void onBeforeEdit() {
					pendingRefresh = true;
				}
			};

			/**
			 * Only in the "my icons" category, which uses the list view, this switches between the
			 * list (child 2) and the empty view (child 3) whenever the list adapter's data
			 * changes.
			 */
			private final DataSetObserver dataObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					if (selectedCategory != null && selectedCategory.isMyIconsCategory()) {
						ViewUtils.setDisplayedChildIfChanged(contentAnimator, listAdapter.isEmpty() ? 3 : 2);
					}
				}
			};

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				// When focus returns after the row editor, the flag is consumed once, the rows are
				// redrawn and the first page is reloaded with reset but without full-screen
				// progress.
				if (hasFocus && pendingRefresh) {
					pendingRefresh = false;
					listView.invalidateViews();
					startInfoLoad(true, false, 0);
				}
			}

			private void trackScreen() {
				// Sends a screen view named "Icon Setting" to the application's analytics tracker
				// each time the dialog shows.
				Tracker tracker = ((App) activity.getApplication()).getTracker();
				tracker.setScreenName("Icon Setting");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}

			/**
			 * Called by SearchHandler after the debounce. In favourites the query filters the
			 * local set; otherwise it restarts the server load with the new query. It reads
			 * selectedCategory, so a category must already be chosen.
			 */
			void applyQuery(String query) {
				this.query = query;
				if (selectedCategory.isFavourite()) {
					filterIcons(query);
				} else {
					startInfoLoad(true, true, 0);
				}
			}

			/**
			 * Case-insensitive substring match over the favourites: filter "SU" keeps "Sun" and
			 * drops "Moon", and an empty filter matches every icon. With no match only the empty
			 * child (3) is shown and items stay as they were; otherwise items are replaced by the
			 * matches.
			 */
			private void filterIcons(String filter) {
				clearSelection();
				setMenuEnabled(false);
				getButton(BUTTON_POSITIVE).setEnabled(false);
				List filteredIcons = new ArrayList();
				for (IconInfo icon : (Set<IconInfo>) favouriteIcons) {
					if (icon.getName().toLowerCase().contains(filter.toLowerCase())) {
						filteredIcons.add(icon);
					}
				}

				if (filteredIcons.isEmpty()) {
					ViewUtils.setDisplayedChildIfChanged(contentAnimator, 3);
				} else {
					items.clear();
					setItems(filteredIcons);
					showGridResults();
				}
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke only reschedules the search, so the query runs one second after
				// the last change.
				searchHandler.scheduleSearch(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The search is driven by text changes, so submit only hides the keyboard;
				// returning true suppresses SearchView's default submit handling.
				inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}

			/**
			 * Cancels any running load so that one IconInfoLoadTask at most is in flight, and
			 * snapshots category and query into the new task. The page size is gridColumns. reset
			 * clears items before loading, and showProgress chooses full-screen progress over the
			 * footer spinner.
			 */
			private void startInfoLoad(boolean reset, boolean showProgress, int offset) {
				AccountVO account = this.account;
				cancelInfoLoad();
				infoLoadTask = new IconInfoLoadTask(account, selectedCategory, query, reset, showProgress,
						gridColumns, offset);
				infoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}

			private void startCategoriesLoad() {
				// Same single-task rule as startInfoLoad, applied to the category request.
				cancelCategoriesLoad();
				categoriesTask = new CategoriesLoadTask(account);
				categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}

			/**
			 * Marks downloads as cancelled, so their callbacks skip reporting and closing.
			 * showProgress clears the flag again for the next download.
			 */
			private void onProgressCancel(DialogInterface dialog) {
				loadCancelled = true;
			}

			/**
			 * Fetches the selected icon's image bytes so they can travel with the result. On
			 * failure the icon is still reported, without bytes, and the picker closes. On
			 * success, unless the progress dialog was cancelled, the buffer goes to
			 * Base64IconUtils and then the icon is reported. The finally block releases the
			 * reference and the data source whether or not the result was reported.
			 */
			private void downloadIcon(IconInfo icon) {
				showProgress();
				Base64IconInfo iconInfo = BuildUtils.requireNonNull(Base64IconInfo.fromIconInfo(icon));
				BaseDataSubscriber subscriber = new BaseDataSubscriber() {
					@Override
					protected void onFailureImpl(DataSource dataSource) {
						if (dataSource != null) {
							dataSource.close();
						}
						listener.onIconCleared(iconInfo);
						dismissProgress();
						dismiss();
					}

					@Override
					protected void onNewResultImpl(DataSource dataSource) {
						CloseableReference ref = null;
						try {
							if (!loadCancelled) {
								if (dataSource != null) {
									ref = (CloseableReference) dataSource.getResult();
									if (ref != null) {
										PooledByteBuffer buffer = (PooledByteBuffer) ref.get();
										if (buffer != null) {
											Base64IconUtils.setBase64IconFromBuffer(iconInfo, buffer);
										}
									}
								}
								listener.onIconCleared(iconInfo);
								dismissProgress();
								dismiss();
							}
						} finally {
							CloseableReference.closeSafely(ref);
							if (dataSource != null) {
								dataSource.close();
							}
						}
					}
				};
				ImageFetcher.fetch(Uri.parse(icon.getUrl()), subscriber);
			}

			private void openEditor() {
				IconEditorActivity.startWithPreference(activity, preferenceData);
			}

			private View createView(final Activity activity, LayoutInflater inflater) {
				// Runs from the constructor before account and listener are known, so the list
				// adapter first receives null for both; the constructor and setSelectionListener
				// supply the real ones later.
				final View view = inflater.inflate(R.layout.dialog_icon_picker, null);

				toolbar = (Toolbar) view.findViewById(R.id.toolbar);
				// Every toolbar action works on the selected icon and does nothing without one;
				// the handler returns false in every case.
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (selectedIcon == null) {
							return false;
						}
						switch (item.getItemId()) {
							case R.id.menu_icon_report:
								IconReportActivity.start(getContext(),
										String.valueOf(selectedIcon.getId()));
								break;

							case R.id.menu_icon_add:
								// Added to both the in-memory set and the persisted per-device
								// favourites. The favourites category is inserted at index 3 only
								// if it is not listed yet, matching where onCategoriesLoaded
								// places it.
								favouriteIcons.add(selectedIcon);

								AppSettings.getInstance(getHostActivity(IconPickerDialog.this))
										.addFavouriteIcon(getSelectedIcon(IconPickerDialog.this), preferenceData.deviceId);

								if (!categoryAdapter.getItems().contains(favouriteCategory)) {
									categoryAdapter.insert(3, favouriteCategory);
								}
								break;

							case R.id.menu_icon_reset:
								// Removes the icon from favourites and redraws the grid from the
								// remaining set. When the last favourite is gone, the spinner
								// jumps to the first category, the favourites entry at index 3 is
								// removed and a server load starts. Paging is disabled in either
								// case.
								favouriteIcons.remove(selectedIcon);

								AppSettings.getInstance(getHostActivity(IconPickerDialog.this))
										.removeFavouriteIcon(selectedIcon, preferenceData.deviceId);

								clearGridSelection(IconPickerDialog.this);
								items.clear();
								setItemsFor(IconPickerDialog.this, new ArrayList(favouriteIcons));
								setMenuEnabledFor(IconPickerDialog.this, false);
								getButton(BUTTON_POSITIVE).setEnabled(false);

								if (favouriteIcons.isEmpty()) {
									categorySpinner.setSelection(0);
									categoryAdapter.removeAt(3);
									startInfoLoadWith(IconPickerDialog.this, true, true, 0);
								}
								scrollHelper.setEnabled(false);
								break;
						}
						return false;
					}
				});
				toolbar.inflateMenu(R.menu.menu_icon_picker);
				searchBackdrop = view.findViewById(R.id.background);
				searchBackdrop.setOnClickListener(this);
				searchView = (SearchView) view.findViewById(R.id.search_view);
				searchView.setQueryHint(activity.getText(R.string.jalvazo_search));
				searchView.setOnQueryTextListener(this);
				searchView.setOnSearchClickListener((View v) -> this.hideCategorySpinner(v));
				searchView.setOnCloseListener(() -> this.showCategorySpinner());

				contentAnimator = (ViewAnimator) view.findViewById(R.id.content_view_animator);
				categorySpinner = (Spinner) view.findViewById(R.id.category_spinner);
				categoryAdapter = new CategorySpinnerAdapter(activity);
				categorySpinner.setAdapter(categoryAdapter);
				categorySpinner.setOnItemSelectedListener(this);

				// Read from resources and used as the page size (limit) of every icon request.
				gridColumns = activity.getResources().getInteger(R.integer.icon_grid_columns);
				listFooter = new ProgressBar(activity);
				listView = (ListView) view.findViewById(android.R.id.list);
				gridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.grid_view);
				scrollHelper.attachTo(gridView);
				gridFooter = new ProgressBar(activity);



				// For ListView, a header that is present at setAdapter time makes it wrap the
				// adapter in a HeaderViewListAdapter, which lets updateFooters add and remove the
				// progress footer later. The throwaway header is removed straight away, and the
				// list below is set up the same way.
				View gridHeader = new View(activity);
				gridAdapter = new IconGridAdapter(activity);
				gridView.addHeaderView(gridHeader);
				gridView.setAdapter(gridAdapter);
				gridView.removeHeaderView(gridHeader);
				gridView.setOnItemClickListener(this);
				gridView.setOnItemLongClickListener(this);


				listAdapter = new IconListAdapter(activity, this, account, preferenceData);
				listAdapter.setItemListener(listCallback);
				listAdapter.setSelectionListener(listener);

				View listHeader = new View(activity);
				listView.addHeaderView(listHeader);
				listView.setAdapter(listAdapter);
				listView.removeHeaderView(listHeader);
				listView.setOnItemClickListener(this);
				listView.setOnItemLongClickListener(this);

				return view;
			}

			/**
			 * Also forwarded to the list adapter, because its rows report selections directly to
			 * this listener.
			 */
			public void setSelectionListener(IconSelectionListener listener) {
				this.listener = listener;
				if (listAdapter != null) {
					listAdapter.setSelectionListener(listener);
				}
			}

			/**
			 * Shows or hides a progress-bar footer on both the grid and the list. The footer-count
			 * checks make repeated calls no-ops. A footer still attached to another parent is
			 * detached first, since a View can have only one parent.
			 */
			private void updateFooters(boolean loading) {
				if (gridView != null && gridFooter != null) {
					if (loading) {
						if (gridView.getFooterViewsCount() == 0) {
							ViewGroup parent = (ViewGroup) gridFooter.getParent();
							if (parent != null) {
								parent.removeView(gridFooter);
							}
							gridView.addFooterView(gridFooter);
						}
					} else {
						if (gridView.getFooterViewsCount() == 1) {
							gridView.removeFooterView(gridFooter);
						}
					}
				}

				if (listView != null && listFooter != null) {
					if (loading) {
						if (listView.getFooterViewsCount() == 0) {
							ViewGroup parent = (ViewGroup) listFooter.getParent();
							if (parent != null) {
								parent.removeView(listFooter);
							}
							listView.addFooterView(listFooter);
						}
					} else {
						if (listView.getFooterViewsCount() == 1) {
							listView.removeFooterView(listFooter);
						}
					}
				}
			}

			private void showListResults() {
				scrollHelper.attachTo(listView);
				ViewUtils.setDisplayedChildIfChanged(contentAnimator, 2);
			}

			/**
			 * Unchecks the same position in both grid and list, since either may be showing;
			 * selectedIcon itself is kept.
			 */
			private void clearSelection() {
				if (selectedPosition != -1) {
					gridView.setItemChecked(selectedPosition, false);
					listView.setItemChecked(selectedPosition, false);
				}
			}

			/**
			 * Appends to the shared items list, records which query produced it, and gives the
			 * same list to both adapters. Callers that want a replacement clear items first.
			 */
			private void setItems(List icons) {
				items.addAll(icons);
				appliedQuery = query;
				gridAdapter.setItems(items);
				listAdapter.setItems(items);
			}

			private void showGridResults() {
				scrollHelper.attachTo(gridView);
				ViewUtils.setDisplayedChildIfChanged(contentAnimator, 1);
			}

			private void setMenuEnabled(boolean enable) {
				Menu menu = toolbar.getMenu();
				menu.findItem(R.id.menu_icon_report).setEnabled(enable);
				menu.findItem(R.id.menu_icon_add).setEnabled(enable);
				menu.findItem(R.id.menu_icon_reset).setEnabled(enable);
			}

			/**
			 * Creates the progress dialog once and reuses it, and does nothing while the host
			 * activity is finishing. Each call resets loadCancelled, so every new download starts
			 * uncancelled.
			 */
			private void showProgress() {
				BaseActivity activity = this.activity;
				if (!activity.isFinishing()) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getText(R.string.jalvazo_loading));
						progressDialog.setCancelable(true);
						progressDialog.setOnCancelListener((DialogInterface dialog) -> this.onProgressCancel(dialog));
					}
					loadCancelled = false;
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
			 * Loads one page of icons for a category and query. Its fields are a snapshot taken by
			 * startInfoLoad, so a later change of category or query does not affect a task that is
			 * already running.
			 */
			private final class IconInfoLoadTask extends AsyncTask {
				private final AccountVO account;
				private final IconCategory category;
				private final String query;
				private final boolean reset;
				private final boolean showProgress;
				private final int limit;
				private final int offset;
				private long startTime;
				private final
				String taskName = "IconInfoLoadTask";

				IconInfoLoadTask(AccountVO account, IconCategory category, String query,
								 boolean reset, boolean showProgress, int limit, int offset) {
					this.account = account;
					this.category = category;
					this.query = query;
					this.reset = reset;
					this.showProgress = showProgress;
					this.limit = limit;
					this.offset = offset;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// startTime feeds the load timing sent to analytics in onIconsLoaded.
					startTime = SystemClock.uptimeMillis();
					if (reset) {
						items.clear();
					}
					if (showProgress) {
						ViewUtils.setDisplayedChildIfChanged(contentAnimator, 0);
					}
					// The footer spinner is shown only when full-screen progress (child 0) is not.
					setLoading(IconPickerDialog.this, !showProgress);
				}

				@Override
				protected Object doInBackground(Object[] params) {
					return loadIcons((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object data) {
					onIconsLoaded((RequestResult) data);
				}

				/**
				 * Renames the worker thread to the task name. A CertificateException is wrapped in
				 * a RequestResult, so the main-thread callback handles it like any other failure.
				 */
				protected RequestResult loadIcons(Void... params) {
					Thread.currentThread().setName(taskName);
					try {
						return JalvaZoWeb.Icons.getIcons(getContext().getApplicationContext(),
								ApiClientFactory.getInstance(getHostActivity(IconPickerDialog.this)).getDefaultRequestFactory(),
								account, category.getId(), limit, offset, query);
					} catch (CertificateException e) {
						return new RequestResult(e);
					}
				}

				protected void onIconsLoaded(RequestResult data) {
					// The result is dropped if the dialog is no longer showing or the host is
					// finishing, but paging is re-enabled. On error, a toast with the message
					// chosen by NetworkUtils appears and the picker closes.
					if (isShowing() && !getHostActivity(IconPickerDialog.this).isFinishing()) {
						AnalyticsUtils.logTiming(AnalyticsUtils.getTracker(getHostActivity(IconPickerDialog.this)),
								"Icon Setting", "Icons List Load",
								SystemClock.uptimeMillis() - startTime);

						if (data.exception != null) {
							getScrollHelper(IconPickerDialog.this).setEnabled(true);
							setLoading(IconPickerDialog.this, false);
							ToastHelper.getInstance().showText(getHostActivity(IconPickerDialog.this).getApplicationContext(),
									getHostActivity(IconPickerDialog.this).getText(NetworkUtils.getErrorStringRes(
											data.exception, false)), Toast.LENGTH_LONG);
							dismiss();
						} else {
							List resultItems = BuildUtils.requireNonNull((List) data.result);
							setItemsFor(IconPickerDialog.this, resultItems);

							// Child 3 is shown only when nothing at all is loaded; otherwise the
							// "my icons" category uses the list and every other category uses the
							// grid.
							if (getItems(IconPickerDialog.this).isEmpty()) {
								ViewUtils.setDisplayedChildIfChanged(getContentAnimator(IconPickerDialog.this), 3);
							} else {
								if (category.isMyIconsCategory()) {
									showListViewFor(IconPickerDialog.this);
								} else {
									showGridResultsFor(IconPickerDialog.this);
								}
							}

							// A full page means more may follow: with 4 grid columns, a page of 4
							// keeps paging enabled, while a page of 3 disables it.
							getScrollHelper(IconPickerDialog.this).setEnabled(resultItems.size() == getGridColumns(IconPickerDialog.this));
							setLoading(IconPickerDialog.this, false);
						}
					} else {
						getScrollHelper(IconPickerDialog.this).setEnabled(true);
					}
				}
			}

			/**
			 * Records one use of the given icon id on the server through recordIconPopularity. IO
			 * and certificate errors are printed, and the result is null in every case.
			 */
			private final class IconSearchTask extends AsyncTask {

				AccountVO account;
				String iconId;

				IconSearchTask(String id, AccountVO account) {
					this.account = account;
					iconId = id;
				}

				protected String loadIconById(String... params) {
					try {
						JalvaZoWeb.Icons.recordIconPopularity(getContext().getApplicationContext(),
								ApiClientFactory.getInstance(getContext()).getDefaultRequestFactory(),
								account, iconId);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (CertificateException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected Object doInBackground(Object[] params) {
					return loadIconById((String[]) params);
				}
			}

			/**
			 * Fetches the category list for the account off the main thread and fills the spinner
			 * with it.
			 */
			private final class CategoriesLoadTask extends AsyncTask {
				private final AccountVO account;
				private final
				String taskName = "CategoriesLoadTask";

				CategoriesLoadTask(AccountVO account) {
					this.account = account;
				}

				@Override
				protected Object doInBackground(Object[] params) {
					return loadCategories((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object data) {
					onCategoriesLoaded((RequestResult) data);
				}

				protected RequestResult loadCategories(Void... params) {
					Thread.currentThread().setName(taskName);
					try {
						return JalvaZoWeb.Icons.getCategories(getHostActivity(IconPickerDialog.this).getApplicationContext(),
								ApiClientFactory.getInstance(getHostActivity(IconPickerDialog.this)).getDefaultRequestFactory(),
								account);
					} catch (CertificateException e) {
						return new RequestResult(e);
					}
				}

				protected void onCategoriesLoaded(RequestResult data) {
					// Dropped if the dialog is gone; on error it shows a toast and closes the
					// picker.
					if (isShowing() && !getHostActivity(IconPickerDialog.this).isFinishing()) {
						if (data.exception != null) {
							ToastHelper.getInstance().showText(getHostActivity(IconPickerDialog.this).getApplicationContext(),
									getHostActivity(IconPickerDialog.this).getText(NetworkUtils.getErrorStringRes(data.exception, false)),
									Toast.LENGTH_LONG);
							dismiss();
						} else {
							// the favourites category is shown at the fourth position
							if (!getFavouriteIcons(IconPickerDialog.this).isEmpty()) {
								// List.add at index 3 needs the server list to hold at least three
								// categories.
								List categories = (List) data.result;
								categories.add(3, getFavouriteCategory(IconPickerDialog.this));
							}
							categoryAdapter.setItems((List) data.result);
						}
					}
				}
			}

			/**
			 * List rows for the "my icons" category, each with two buttons, plus the editing and
			 * reselection flows that those rows start.
			 */
			private static final class IconListAdapter extends UriCachingAdapter {
				private final Activity activity;
				private final IconPickerDialog dialog;
				private final ActivityPreferenceData preferenceData;
				private IconSelectionListener selectionListener;
				private OnItemActionListener itemListener;
				private AccountVO account;

				IconListAdapter(Activity activity, IconPickerDialog dialog, AccountVO account,
									   ActivityPreferenceData preferenceHelper) {
					super(activity);
					this.activity = activity;
					this.dialog = dialog;
					this.account = account;
					this.preferenceData = preferenceHelper;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view;
					ItemViewHolder viewHolder;
					// View-holder recycling. The row buttons are made non-focusable below, so the
					// row itself still receives list item clicks.
					if (convertView == null) {
						view = getInflater().inflate(R.layout.li_icon_settings, parent,
								false);
						viewHolder = new ItemViewHolder();
						viewHolder.iconView = (OverlayPixelatedDraweeView) view.findViewById(android.R.id.icon);
						viewHolder.titleView = (TextView) view.findViewById(android.R.id.title);
						viewHolder.editButton = view.findViewById(R.id.edit_button);
						viewHolder.deleteButton = view.findViewById(R.id.select_button);
						view.setTag(viewHolder);
					} else {
						viewHolder = (ItemViewHolder) convertView.getTag();
						view = convertView;
					}

					IconInfo icon = (IconInfo) getItem(position);
					viewHolder.titleView.setText(icon.getName());
					viewHolder.iconView.setImageURI(parseUri(icon.getUrl()), null);
					// Listeners are recreated on every bind, so they capture the icon now shown at
					// this position rather than one from a recycled row.
					viewHolder.editButton.setOnClickListener(new EditClickListener(icon));
					viewHolder.editButton.setFocusable(false);
					viewHolder.deleteButton.setOnClickListener(new SelectClickListener(icon));
					viewHolder.deleteButton.setFocusable(false);
					return view;
				}

				public void setAccount(AccountVO account) {
					this.account = account;
				}

				public void setItemListener(OnItemActionListener listener1) {
					this.itemListener = listener1;
				}

				public void setSelectionListener(IconSelectionListener listener) {
					this.selectionListener = listener;
				}

				/**
				 * Flags the pending refresh before starting the editor, and evicts the icon's
				 * cached image so the edited image is fetched again when the row is redrawn.
				 */
				private void openEditorForIcon(IconInfo icon) {
					if (!activity.isFinishing()) {
						if (itemListener != null) {
							itemListener.onBeforeEdit();
						}
						IconEditorActivity.startForEdit(activity, preferenceData, icon);
						Uri uri = parseUri(icon.getUrl());
						ImageCache.getInstance().evict(uri);
					}
				}

				/**
				 * Works like the dialog's downloadIcon, but reports through onIconSelected and
				 * leaves the picker open. On failure the icon is reported without bytes;
				 * cancelling the progress dialog suppresses the report.
				 */
				private void downloadIconAndSelect(IconInfo icon) {
					Base64IconInfo iconInfo =
							BuildUtils.requireNonNull(Base64IconInfo.fromIconInfo(icon));
					showProgressFor(dialog);
					ImageFetcher.fetch(Uri.parse(icon.getUrl()), new BaseDataSubscriber() {
						@Override
						protected void onFailureImpl(DataSource dataSource) {
							if (dataSource != null) {
								dataSource.close();
							}
							selectionListener.onIconSelected(iconInfo);
							dialog.dismissProgress();
						}

						@Override
						protected void onNewResultImpl(DataSource dataSource) {
							CloseableReference ref = null;
							try {
								if (!isLoadCancelled(dialog)) {
									if (dataSource != null) {
										ref = (CloseableReference) dataSource.getResult();
										if (ref != null) {
											PooledByteBuffer buffer = (PooledByteBuffer) ref.get();
											if (buffer != null) {
												Base64IconUtils.setBase64IconFromBuffer(iconInfo, buffer);
											}
										}
									}
									selectionListener.onIconSelected(iconInfo);
									dialog.dismissProgress();
								}
							} finally {
								CloseableReference.closeSafely(ref);
								if (dataSource != null) {
									dataSource.close();
								}
							}
						}
					});
				}

				static interface OnItemActionListener {
					void onBeforeEdit();
				}

				private static final class ItemViewHolder {
					OverlayPixelatedDraweeView iconView;
					TextView titleView;
					View editButton;
					View deleteButton;
				}

				/**
				 * Attached to the button held as deleteButton; it opens the icon editor for its
				 * row.
				 */
				private final class SelectClickListener implements View.OnClickListener {
					private final IconInfo icon;

					SelectClickListener(IconInfo icon) {
						this.icon = icon;
					}

					@Override
					public void onClick(View v) {
						openEditorForIcon(icon);
					}
				}

				/**
				 * Opens UpdateIconDialog for its row when an account is set, and receives the
				 * published result.
				 */
				private final class EditClickListener implements View.OnClickListener,
						PublishIconDialog.ResultCallback {
					private final IconInfo icon;

					public EditClickListener(IconInfo icon) {
						this.icon = icon;
					}

					@Override
					public void onClick(View v) {
						if (!activity.isFinishing()) {
							if (account != null) {
								UpdateIconDialog dialog = new UpdateIconDialog(activity, account, this, icon);
								dialog.show();
							}
						}
					}

					@Override
					public void onStarted() {

					}

					@Override
					public void onCancelled() {

					}

					/**
					 * An error shows a general message when the network is up and an offline
					 * message otherwise. A successful result with a changed name renames the row's
					 * icon, updates the widget setting if it points at this icon, and redraws the
					 * list; an unchanged name does nothing.
					 */
					@Override
					public void onPublished(RequestResult2 data) {
						if (!activity.isFinishing()) {
							if (data.exception != null) {
								ToastHelper toastHelper = ToastHelper.getInstance();
								toastHelper.showToast(activity.getApplicationContext(), NetworkUtils.isNetworkConnected(activity) ?
										R.string.jalvazo_general_error : R.string.jalvazo_main_offline_alert, Toast.LENGTH_LONG);
							} else if (data.result != null) {
								Base64IconInfo result = (Base64IconInfo) data.result;
								if (!Objects.equal(icon.getName(), result.getName())) {
									icon.setName(result.getName());
									updateSettingsIcon(result);
									notifyDataSetChanged();
								}
							}
						}
					}

					/**
					 * Creates the settings map if the widget has none. The value stored under the
					 * preference label is matched by its "id" entry, and a missing or non-numeric
					 * id becomes -1 and so does not match. For example, a stored id 42, as Integer
					 * or Long, matches a result id of 42: the new name is written and the icon is
					 * downloaded again and reported as selected.
					 */
					private void updateSettingsIcon(Base64IconInfo data) {
						Map settings = preferenceData.widgetContainer.widget.getSettings();
						if (settings == null) {
							settings = new HashMap();
							preferenceData.widgetContainer.widget.setSettings(settings);
						}

						Map value = (Map) settings.get(preferenceData.label);
						if (value != null) {
							Object idObject = value.get("id");
							long id = idObject instanceof Number ? ((Number) idObject).longValue() : -1;
							if (id == data.getId()) {
								value.put("name", icon.getName());
								downloadIconAndSelect(data);
							}
						}
					}
				}
			}

			/**
			 * Debounces search text on the main looper. It holds the dialog weakly, so a queued
			 * message does not keep a closed dialog alive and is ignored once the dialog has been
			 * collected.
			 */
			private static final class SearchHandler extends Handler {
				SearchHandler(Looper looper, IconPickerDialog dialog) {
					super(looper);
					this.ownerRef = new WeakReference(dialog);
				}

				private final WeakReference ownerRef;

				// restarts the delay on every change, so the search runs once typing pauses
				void scheduleSearch(String query) {
					// Typing "c", "ca" and "cat" within one second leaves a single message, which
					// applies "cat".
					removeMessages(MSG_SEARCH);
					sendMessageDelayed(obtainMessage(MSG_SEARCH, query), 1000L);
				}

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_SEARCH) {
						IconPickerDialog dialog = (IconPickerDialog) ownerRef.get();
						if (dialog != null) {
							dialog.applyQuery((String) BuildUtils.requireNonNull(msg.obj));
						}
					} else {
						super.handleMessage(msg);
					}
				}

				private static final int MSG_SEARCH = 1;
			}

			/**
			 * Grid cells show only a name and an image, with no buttons, so every click reaches
			 * the grid's item listeners.
			 */
			private static final class IconGridAdapter extends UriCachingAdapter {
				IconGridAdapter(Context context) {
					super(context);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view;
					GridItemViewHolder viewHolder;
					if (convertView == null) {
						view = getInflater().inflate(R.layout.gv_icon, parent,
								false);
						viewHolder = new GridItemViewHolder();
						viewHolder.iconView = (OverlayPixelatedDraweeView) view.findViewById(android.R.id.icon);
						viewHolder.titleView = (TextView) view.findViewById(android.R.id.title);
						view.setTag(viewHolder);
					} else {
						viewHolder = (GridItemViewHolder) convertView.getTag();
						view = convertView;
					}

					IconInfo icon = (IconInfo) getItem(position);
					viewHolder.titleView.setText(icon.getName());
					viewHolder.iconView.setImageURI(parseUri(icon.getUrl()), null);
					return view;
				}

				private static final class GridItemViewHolder {
					OverlayPixelatedDraweeView iconView;
					TextView titleView;
				}
			}

			/**
			 * Category names for the spinner; the drop-down rows add a separator where a new
			 * category group begins.
			 */
			private static final class CategorySpinnerAdapter extends ObjectListAdapter {
				CategorySpinnerAdapter(Context context) {
					super(context);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView view;
					if (convertView == null) {
						view = (TextView) getInflater().inflate(R.layout.li_category_spinner,
								parent, false);
					} else {
						view = (TextView) convertView;
					}

					view.setText(((IconCategory) getItem(position)).getName());
					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					ViewGroup view;
					if (convertView == null) {
						view = (ViewGroup) getInflater().inflate(R.layout.li_category_spinner_dropdown,
								parent, false);
					} else {
						view = (ViewGroup) convertView;
					}

					((TextView) view.findViewById(R.id.name)).setText(((IconCategory) getItem(
							position)).getName());
					View group = view.findViewById(R.id.group_separator);
					if (isGroupStart(position)) {
						group.setVisibility(View.VISIBLE);
					} else {
						group.setVisibility(View.GONE);
					}
					return view;
				}

				/**
				 * A separator is shown above an entry whose group id differs from the entry before
				 * it, and the first entry never gets one. Group ids [1, 1, 2] show a separator
				 * only at position 2.
				 */
				private boolean isGroupStart(int position) {
					if (position == 0) {
						return false;
					} else {
						IconCategory category = (IconCategory) getItem(position);
						IconCategory previous = (IconCategory) getItem(position - 1);
						return category.getGroupId() != previous.getGroupId();
					}
				}
			}

			/**
			 * onIconSelected is used by the list rows. onIconCleared is used by the Select
			 * button's download and, with null, by the clear button.
			 */
			interface IconSelectionListener {
				void onIconSelected(Base64IconInfo icon);

				void onCancelled();

				void onIconCleared(Base64IconInfo icon);
			}

			/**
			 * Static pass-throughs through which the inner tasks, adapters and menu listener reach
			 * the dialog's private members; each one only delegates or returns a field.
			 */
			static void showListViewFor(IconPickerDialog dialog) {
				dialog.showListResults();
			}

			static void clearGridSelection(IconPickerDialog dialog) {
				dialog.clearSelection();
			}

			static void setItemsFor(IconPickerDialog dialog, List items) {
				dialog.setItems(items);
			}

			static void setMenuEnabledFor(IconPickerDialog dialog, boolean value) {
				dialog.setMenuEnabled(value);
			}

			static void showProgressFor(IconPickerDialog dialog) {
				dialog.showProgress();
			}

			static void showGridResultsFor(IconPickerDialog dialog) {
				dialog.showGridResults();
			}

			static BaseActivity getHostActivity(IconPickerDialog dialog) {
				return dialog.activity;
			}


			static boolean isLoadCancelled(IconPickerDialog dialog) {
				return dialog.loadCancelled;
			}

			static IconCategory getFavouriteCategory(IconPickerDialog dialog) {
				return dialog.favouriteCategory;
			}

			static List getItems(IconPickerDialog dialog) {
				return dialog.items;
			}

			static EndlessScrollListener getScrollHelper(IconPickerDialog dialog) {
				return dialog.scrollHelper;
			}

			static int getGridColumns(IconPickerDialog dialog) {
				return dialog.gridColumns;
			}

			static void startInfoLoadWith(IconPickerDialog dialog, boolean reset,
										  boolean showProgress, int offset) {
				dialog.startInfoLoad(reset, showProgress, offset);
			}

			static Set getFavouriteIcons(IconPickerDialog dialog) {
				return dialog.favouriteIcons;
			}

			/**
			 * true shows the footer spinner on both views, and false removes it.
			 */
			static void setLoading(IconPickerDialog dialog, boolean loading) {
				dialog.updateFooters(loading);
			}

			static IconInfo getSelectedIcon(IconPickerDialog dialog) {
				return dialog.selectedIcon;
			}

			static ViewAnimator getContentAnimator(IconPickerDialog dialog) {
				return dialog.contentAnimator;
			}
		}
	}
}
