/*
 * Keeps a city, chosen in a search dialog, as a map-valued preference. edit() builds a CityEditor
 * whose createDialog opens a CityDialog with the host's API key. Each text change cancels the
 * running request and has SearchHandler schedule a search one second after typing stops. Queries
 * of three or more characters run SearchResultsLoadTask on the thread pool, and its result reaches
 * onSearchResult on the UI thread to fill CityAdapter. Tapping a city stores it as a map through
 * the editor and dismisses the dialog, which drops any pending search work.
 */
package com.solnenix.jalvazo.pelraro.config.weather;

import app.util.BuildUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;
import app.widget.config.AbstractWidgetConfigurationAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Preference whose value is a map made from a chosen JalvaZoCity. When not in an array, the
 * summary shows the city name and country name.
 */
public class JalvaZoCityWidgetPreference extends BasePreference {

	/**
	 * Shared by the preference summary and each adapter row's second line. skipNulls drops null
	 * parts, so join("Lyon", null) gives "Lyon" rather than "Lyon, null", while empty strings are
	 * kept.
	 */
	private static final Joiner joiner = Joiner.on(", ").skipNulls();

	/**
	 * Used by CityAdapter.setCities to build each row's summary text.
	 */
	static Joiner getJoiner() {
		return joiner;
	}

	public JalvaZoCityWidgetPreference(final Activity context) {
		super(context);
	}

	/* Override {@link BasePreference#edit()} */
	@Override
	public BasePreference.DialogPreference2 edit() {
		// Opens the editor bound to this preference, with the current widget value as the dialog's
		// starting value; the value is cast to Map, so any other type throws ClassCastException
		// here.
		return new CityEditor(this.getActivity(), this.getInternalListener(), this.getEditorTitle(), this, (Map) this
				.getWidgetValue()).edit();
	}

	/**
	 * Routes the generic callback to the Map overload; a value that is not a Map fails the cast.
	 */
	@Override
	protected void onValueChanged(final Object object) {
		this.onValueChanged((Map) object);
	}

	/**
	 * A null value leaves the summary unchanged. Inside an array the summary is cleared; otherwise
	 * name and country name are read under the same keys JalvaZoCity serializes, so {name=Lyon,
	 * country_name=France} gives "Lyon, France" and a missing country name gives "Lyon".
	 */
	protected void onValueChanged(final Map value) {
		super.onValueChanged(value);
		if (value != null) {
			if (this.isInArray()) {
				this.setSummary(null);
			} else {
				String cityCountryName = (String) value.get(CityEditor.CityDialog.JalvaZoCity.KEY_COUNTRY_NAME);
				String cityName = (String) value.get(CityEditor.CityDialog.JalvaZoCity.KEY_NAME);
				this.setSummary(JalvaZoCityWidgetPreference.joiner.join(cityName, cityCountryName));
			}
		}
	}

	/**
	 * Opens a city editor that has no bound preference and no starting value.
	 */
	public static BasePreference.DialogPreference2 edit(Activity hostContext, BasePreference.DialogPreference2.EditorListener internalListener, CharSequence title) {
		return new CityEditor(hostContext, internalListener, title).edit();
	}

	/**
	 * Dialog-based editor whose value is the map form of the chosen city; it builds no view of its
	 * own and hands all the work to CityDialog.
	 */
	public static final class CityEditor extends DialogPreference2 {

		/**
		 * Reads the API key from the host's extras under "api_key" and wires up the selection
		 * listener. Cancelling reports onDialogCancel to the editor, while choosing a city reports
		 * a positive click instead.
		 */
		@Override
		protected Dialog createDialog() {
			final Map extras = AbstractWidgetConfigurationAdapter.getPropertyFromExtras(this.getHost());
			String apiKey = (String) extras.get("api_key");
			CityDialog dialog = new CityDialog(this.getContext(), apiKey, (Map) this.getValue());
			dialog.setListener(listener);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				/* Override {@link android.content.DialogInterface.OnCancelListener#onCancel(DialogInterface)} */
				@Override
				public void onCancel(final DialogInterface dialog) {
					CityEditor.this.onDialogCancel();
				}
			});
			return dialog;
		}

		/**
		 * Returns null because CityDialog inflates and owns its whole content view.
		 */
		@Override
		protected View onCreateDialogView(Activity hostContext) {
			//no DialogView required
			return null;
		}

		private CityEditor(Activity hostContext, BasePreference.DialogPreference2.EditorListener internalListener, CharSequence title) {
			super(hostContext, internalListener, title);
		}

		private CityEditor(Activity hostContext, BasePreference.DialogPreference2.EditorListener internalListener, CharSequence title, BasePreference preference, Map value) {
			super(hostContext, internalListener, title, preference, value);
		}

		/**
		 * The city is converted to a map and stored with setValue before onDialogClickPositive
		 * runs, so the positive-click handling already sees the new value.
		 */
		private final CityDialog.CityDialogListener listener = new CityDialog.CityDialogListener() {
			/* Override {@link CityDialog.CityDialogListener#onCitySelected(CityDialog.JalvaZoCity)} */
			@Override
			public void onCitySelected(final CityDialog.JalvaZoCity city) {
				@SuppressWarnings({"unchecked" })
				Map value = GsonSerializableUtils.serializableToMap(city);
				setValue(value);
				onDialogClickPositive();
			}

			/* Override {@link CityDialog.CityDialogListener#onDismiss()} */
			@Override
			public void onDismiss() {}
		};

		/**
		 * AlertDialog that acts as its own search, list-click, show and dismiss listener. Its
		 * animator switches between child 0 (no results), child 1 (loading) and child 2 (the
		 * results list).
		 */
		public static final class CityDialog extends AlertDialog implements DialogInterface.OnDismissListener,
				DialogInterface.OnShowListener,
				SearchView.OnQueryTextListener,
				android.widget.AdapterView.OnItemClickListener {

			private final ToastHelper toaster = ToastHelper.getInstance();
			private final InputMethodManager inputMethodManager;

			private final SearchHandler searchHandler;
			private final CityAdapter cityAdapter;

			private final Activity hostActivity;
			private final Map value;
			private final String apiKey;

			private CityDialogListener listener;

			private ViewAnimator animator;
			private SearchView searchView;

			/**
			 * Only the latest task is kept, so cancelSearch can stop it before a newer query
			 * starts or when the dialog closes.
			 */
			private SearchResultsLoadTask searchTask;

			public CityDialog(final Activity hostActivity, String apiKey, Map value) {

				super(hostActivity);
				this.hostActivity = hostActivity;
				this.apiKey = apiKey;

				Object systemService = hostActivity.getSystemService("input_method");
				// Fails fast with NullPointerException if the input method service is missing,
				// rather than failing later in onStart.
				java.util.Objects.requireNonNull(systemService);
				this.inputMethodManager = (InputMethodManager) systemService;
				this.value = value;
				// Bound to the main looper so the delayed search message, and so performSearch,
				// run on the UI thread, where an AsyncTask must be started.
				this.searchHandler = new SearchHandler(hostActivity.getMainLooper(), this);
				this.cityAdapter = new CityAdapter(hostActivity.getLayoutInflater());
				this.setView(this.createContentView(hostActivity.getLayoutInflater(), null));
				// -2 is DialogInterface.BUTTON_NEGATIVE; with a null click listener the button
				// only closes the dialog, which still runs onDismiss.
				this.setButton(-2, hostActivity.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
				this.setOnShowListener(this);
				this.setOnDismissListener(this);

			}

			/**
			 * Accessors used by SearchResultsLoadTask, which reaches the dialog only through a
			 * weak reference.
			 */
			static ViewAnimator getAnimator(CityDialog dialog) {
				return dialog.animator;
			}

			static Activity getHostActivity(CityDialog dialog) {
				return dialog.hostActivity;
			}

			/**
			 * Finished tasks are skipped. cancel(true) may interrupt the worker, and a cancelled
			 * AsyncTask calls onCancelled instead of onPostExecute, so a stale result never
			 * reaches onSearchResult.
			 */
			private void cancelSearch() {

				if (this.searchTask != null && this.searchTask.getStatus() != AsyncTask.Status.FINISHED) {
					this.searchTask.cancel(true);
				}

			}

			/**
			 * Overwrites the previous task reference, so callers must cancel first; an AsyncTask
			 * runs only once, hence a new task for each query.
			 */
			private void startSearch(final String query) {

				this.searchTask = new SearchResultsLoadTask(query, this, this.apiKey);
				this.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}

			/**
			 * Builds the layout with the search field already expanded rather than iconified, so
			 * typing can start at once, and connects the list to cityAdapter and this click
			 * listener.
			 */
			private View createContentView(LayoutInflater layoutInflater, ViewGroup p) {
				View view = layoutInflater.inflate(R.layout.dialog_city, p, false);
				animator = view.findViewById(R.id.animator);
				searchView = view.findViewById(R.id.action_search);
				searchView.setIconifiedByDefault(false);
				searchView.setIconified(false);
				searchView.setQueryHint(hostActivity.getText(R.string.jalvazo_city_search_hint));
				searchView.setOnQueryTextListener(this);
				ListView listView = view.findViewById(android.R.id.list);
				listView.setAdapter(cityAdapter);
				listView.setOnItemClickListener(this);
				return view;
			}

			/**
			 * Sends one screen-view hit each time the dialog is shown.
			 */
			private void logScreenView() {

				final Tracker tracker = ((App) this.hostActivity.getApplication()).getTracker();

				tracker.setScreenName("Widget Settings Weather City Search");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());

			}

			/* Implements androidx.appcompat.widget.SearchView.OnQueryTextListener#onQueryTextChange(String) */
			@Override
			public boolean onQueryTextChange(final String query) {

				// Trimming means "  Ly " counts as two characters, below the three-character
				// minimum.
				final String trimmedQuery = query.trim();

				// Shows child 1 at once only when the list is empty and the query is long enough;
				// existing results stay visible until new ones arrive.
				if (this.cityAdapter.isEmpty() && trimmedQuery.length() >= 3) {
					ViewUtils.setDisplayedChildIfChanged(this.animator, 1);
				}

				// Stops any in-flight request before scheduling, so an older query's result cannot
				// replace the newer one's.
				this.cancelSearch();
				this.searchHandler.scheduleSearch(trimmedQuery);

				return true;

			}

			/**
			 * An error shows a long toast chosen by NetworkUtils and clears the list to child 0. A
			 * null list without an error shows a short not-found toast and leaves the list and
			 * animator as they were, while an empty list goes through showCities and shows child
			 * 0.
			 */
			void onSearchResult(RequestResult result) {
				Activity activity = this.hostActivity;
				Exception error = result.exception;
				if (error != null) {
					this.toaster.showToast(activity, NetworkUtils.getErrorStringRes(error, false), Toast.LENGTH_LONG);
					showCities(null);
				} else {
					@SuppressWarnings({"unchecked" })
					List<JalvaZoCity> cities = (List<JalvaZoCity>) result.result;
					if (cities != null) {
						showCities(cities);
					} else {
						this.toaster.showToast(activity, R.string.err_city_not_found, Toast.LENGTH_SHORT);
					}
				}
			}

			/* Implements androidx.appcompat.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(String) */
			@Override
			public boolean onQueryTextSubmit(final String query) {

				// Submitting only consumes the event; searches come solely from the debounced text
				// changes.
				return true;

			}

			/**
			 * Called from SearchHandler with the trimmed query. Queries under three characters,
			 * such as "Ly", clear the list and show child 0 without a request; longer ones replace
			 * any running task.
			 */
			void performSearch(String query) {

				if (query.length() < 3) {
					this.showCities(null);
					return;
				}

				this.cancelSearch();
				this.startSearch(query);

			}

			void setListener(final CityDialogListener listener) {

				this.listener = listener;

			}

			/**
			 * Null or empty input shows child 0; four cities, for example, fill the adapter and
			 * show child 2.
			 */
			void showCities(List<CityDialog.JalvaZoCity> cities) {

				this.cityAdapter.setCities(cities);
				ViewUtils.setDisplayedChildIfChanged(this.animator, cities != null && !cities.isEmpty() ? 2 : 0);

			}

			/* Implements android.content.DialogInterface.OnDismissListener#onDismiss(DialogInterface) */
			@Override
			public void onDismiss(DialogInterface dialog) {

				// Drops the pending debounced message and the running task so neither calls back
				// into a closed dialog, then informs the listener.
				this.searchHandler.removeCallbacksAndMessages(null);
				this.cancelSearch();

				if (this.listener != null) {
					this.listener.onDismiss();
				}

			}

			/* Implements android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long) */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Looks the item up by position, since every item id is 0.
				final CityDialog.JalvaZoCity city = (CityDialog.JalvaZoCity) parent.getItemAtPosition(position);

				if (city != null) {
					if (this.listener != null) {
						this.listener.onCitySelected(city);
					}
					// The listener is notified before dismissing; dismiss then runs onDismiss,
					// which cancels pending searches.
					this.dismiss();
				}

			}

			/* Implements android.content.DialogInterface.OnShowListener#onShow(DialogInterface) */
			@Override
			public void onShow(DialogInterface dialog) {

				this.logScreenView();

			}

			/* Override {@link androidx.appcompat.app.AlertDialog#onStart()} */
			@Override
			protected void onStart() {

				super.onStart();
				// Forces the keyboard up while the dialog is started, so typing can begin without
				// tapping the field.
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				this.inputMethodManager.showSoftInput(this.searchView, InputMethodManager.SHOW_IMPLICIT);

			}

			/* Override {@link androidx.appcompat.app.AlertDialog#onStop()} */
			@Override
			protected void onStop() {

				super.onStop();
				// Resets the mode set in onStart so it does not carry over to the window
				// afterwards.
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

			}

			/**
			 * Callbacks from the dialog to its owner: one for a chosen city and one whenever the
			 * dialog closes.
			 */
			interface CityDialogListener {

				void onCitySelected(JalvaZoCity city);

				void onDismiss();

			}

			public static final class JalvaZoCity implements Parcelable, GsonSerializable {

				public static final Parcelable.Creator<JalvaZoCity> CREATOR = new Parcelable.Creator<JalvaZoCity>() {
					/* Override {@link Parcelable.Creator#createFromParcel(Parcel)} */
					@Override
					public JalvaZoCity createFromParcel(Parcel parcel) {
						return new JalvaZoCity(parcel);
					}

					/* Override {@link Parcelable.Creator#newArray(int)} */
					@Override
					public JalvaZoCity[] newArray(int size) {
						return new JalvaZoCity[size];
					}
				};

				/**
				 * KEY_NAME and KEY_COUNTRY_NAME are also read by the preference's onValueChanged
				 * when building the summary.
				 */
				private static final String KEY_ID = "id";
				private static final String KEY_NAME = "name";
				private static final String KEY_COUNTRY = "country";
				private static final String KEY_COUNTRY_NAME = "country_name";
				private static final String KEY_LOCATION = "location";
				private static final String KEY_SUBDIVISION_1 = "subdivision1";
				private static final String KEY_SUBDIVISION_2 = "subdivision2";

				@SerializedName(KEY_ID)
				private Integer mId;
				@SerializedName(KEY_NAME)
				private String mName;
				@SerializedName(KEY_COUNTRY)
				private String mCountry;
				@SerializedName(KEY_COUNTRY_NAME)
				private String mCountryName;
				@SerializedName(KEY_LOCATION)
				private Location mLocation;
				@SerializedName(KEY_SUBDIVISION_1)
				private String mSubdivision1;
				@SerializedName(KEY_SUBDIVISION_2)
				private String mSubdivision2;

				/**
				 * Reads the fields in exactly the order writeToParcel writes them; changing one
				 * side without the other corrupts every later field.
				 */
				JalvaZoCity(Parcel parcel) {
					mId = parcel.readInt();
					mName = parcel.readString();
					mCountry = parcel.readString();
					mCountryName = parcel.readString();
					mLocation = parcel.readParcelable(Location.class.getClassLoader());
					mSubdivision1 = parcel.readString();
					mSubdivision2 = parcel.readString();
				}

				/* Override {@link Object#equals(Object)} */
				@Override
				public boolean equals(Object o) {

					if (this == o)
						return true;
					if (o == null || JalvaZoCity.class != o.getClass())
						return false;
					JalvaZoCity that = (JalvaZoCity) o;
					// Compares all seven fields, the same set hashCode uses, so equal cities hash
					// alike.
					return mId.equals(that.mId) &&
							Objects.equal(mName, that.mName) &&
							Objects.equal(mCountry, that.mCountry) &&
							Objects.equal(mCountryName, that.mCountryName) &&
							Objects.equal(mLocation, that.mLocation) &&
							Objects.equal(mSubdivision1, that.mSubdivision1) &&
							Objects.equal(mSubdivision2, that.mSubdivision2);

				}

				/**
				 * Prefers the first subdivision and falls back to the second, treating empty
				 * strings like null. For example, "" and "Bavaria" give "Bavaria", and neither set
				 * gives null, which the joiner then leaves out.
				 */
				public String getArea() {

					if (this.mSubdivision1 != null && !this.mSubdivision1.isEmpty()) {
						return this.mSubdivision1;
					} else if (this.mSubdivision2 != null && !this.mSubdivision2.isEmpty()) {
						return this.mSubdivision2;
					} else {
						return null;
					}

				}

				public String getCountry() {
					return this.mCountry;
				}

				public String getCountryName() {
					return this.mCountryName;
				}

				/**
				 * Unboxes mId into a primitive int.
				 */
				public int getId() {
					return this.mId;
				}

				public String getName() {
					return this.mName;
				}

				/* Override {@link Object#hashCode()} */
				@Override
				public int hashCode() {
					return Objects.hashCode(mId, mName, mCountry, mCountryName, mLocation, mSubdivision1, mSubdivision2);
				}

				/* Override {@link Object#toString()} */
				@Override
				public String toString() {
					return "JalvaZoCity{" +
							"mId=" + mId +
							", mName='" + mName + '\'' +
							", mCountry='" + mCountry + '\'' +
							", mCountryName='" + mCountryName + '\'' +
							", mLocation=" + mLocation +
							", mSubdivision1='" + mSubdivision1 + '\'' +
							", mSubdivision2='" + mSubdivision2 + '\'' +
							'}';
				}

				/* Override {@link Parcelable#writeToParcel(Parcel, int)} */
				@Override
				public void writeToParcel(Parcel parcel, int flags) {

					// The write order must match the parcel constructor's read order.
					parcel.writeInt(mId);
					parcel.writeString(mName);
					parcel.writeString(mCountry);
					parcel.writeString(mCountryName);
					parcel.writeParcelable(mLocation, flags);
					parcel.writeString(mSubdivision1);
					parcel.writeString(mSubdivision2);

				}

				/* Override {@link Parcelable#describeContents()} */
				@Override
				public int describeContents() {

					// No file descriptors are written, so the content flags are 0.
					return 0;

				}

				/**
				 * Coordinates of a city; either value may be null, so the parcel form stores a
				 * presence byte before each one.
				 */
				public static final class Location implements Parcelable, GsonSerializable {

					public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
						/* Override {@link Parcelable.Creator#createFromParcel(Parcel)} */
						@Override
						public Location createFromParcel(Parcel parcel) {
							return new Location(parcel);
						}

						/* Override {@link Parcelable.Creator#newArray(int)} */
						@Override
						public Location[] newArray(int size) {
							return new Location[size];
						}
					};

					private static final String KEY_LAT = "lat";
					private static final String KEY_LON = "lon";

					@SerializedName(KEY_LON)
					private Double mLon;
					@SerializedName(KEY_LAT)
					private Double mLat;

					/**
					 * Each value is preceded by a byte: 0 means null with no double after it, and
					 * anything else means a double follows. Lon is read before lat, matching the
					 * write order.
					 */
					Location(Parcel parcel) {
						if (parcel.readByte() == 0) {
							mLon = null;
						} else {
							mLon = parcel.readDouble();
						}
						if (parcel.readByte() == 0) {
							mLat = null;
						} else {
							mLat = parcel.readDouble();
						}
					}

					/* Override {@link Object#equals(Object)} */
					@Override
					public boolean equals(Object o) {
						if (this == o)
							return true;
						if (o == null || Location.class != o.getClass())
							return false;
						Location location = (Location) o;
						return Objects.equal(mLon, location.mLon) &&
								Objects.equal(mLat, location.mLat);
					}

					/* Override {@link Object#hashCode()} */
					@Override
					public int hashCode() {
						return Objects.hashCode(mLon, mLat);
					}

					/* Override {@link Object#toString()} */
					@Override
					public String toString() {
						return "Location{" +
								"mLon=" + mLon +
								", mLat=" + mLat +
								'}';
					}

					/* Override {@link Parcelable#writeToParcel(Parcel, int)} */
					@Override
					public void writeToParcel(Parcel parcel, int flags) {
						// Mirrors the constructor: byte 0 for null, or byte 1 followed by the
						// double, lon first.
						if (mLon == null) {
							parcel.writeByte((byte) 0);
						} else {
							parcel.writeByte((byte) 1);
							parcel.writeDouble(mLon);
						}
						if (mLat == null) {
							parcel.writeByte((byte) 0);
						} else {
							parcel.writeByte((byte) 1);
							parcel.writeDouble(mLat);
						}
					}

					/* Override {@link Parcelable#describeContents()} */
					@Override
					public int describeContents() {
						return 0;
					}
				}
			}

			/**
			 * List adapter over the current results that also keeps a precomputed second line for
			 * each row.
			 */
			private static final class CityAdapter extends BaseAdapter {

				/**
				 * Summary text per row, built once in setCities so getView only looks it up.
				 */
				private final SparseArray areaNames = new SparseArray();
				private final List cities = new ArrayList();
				private final LayoutInflater inflater;

				CityAdapter(LayoutInflater inflater) {
					this.inflater = inflater;
				}

				@Override
				public CityDialog.JalvaZoCity getItem(int position) {
					return (CityDialog.JalvaZoCity) this.cities.get(position);
				}

				/**
				 * Replaces both collections, skips null entries and treats a null list as empty. A
				 * city in "Germany" with area "Bavaria" gets "Germany, Bavaria", or just "Germany"
				 * when it has no area; notifyDataSetChanged then makes the list redraw.
				 */
				public void setCities(List cities) {
					this.cities.clear();
					this.areaNames.clear();
					if (cities != null) {
						int count = cities.size();
						for (int i = 0; i < count; i++) {
							CityDialog.JalvaZoCity city = (CityDialog.JalvaZoCity) cities.get(i);
							if (city != null) {
								this.cities.add(city);
								this.areaNames.append(i, getJoiner().join(city.getCountryName(), city.getArea()));
							}
						}
					}
					this.notifyDataSetChanged();
				}

				@Override
				public int getCount() {
					return this.cities.size();
				}

				@Override
				public long getItemId(int position) {
					// Ids are unused because onItemClick works by position.
					return 0;
				}

				/**
				 * Reuses recycled row views and keeps their two TextViews in a holder tag, so
				 * findViewById runs only when a row is first inflated.
				 */
				@Override
				public View getView(int position, View convertView, ViewGroup p) {
					CityViewHolder viewHolder;
					if (convertView == null) {
						convertView = this.inflater.inflate(R.layout.jalvazo_list_item_2line, p, false);
						viewHolder = new CityViewHolder();
						viewHolder.titleView = convertView.findViewById(android.R.id.title);
						viewHolder.summaryView = convertView.findViewById(android.R.id.summary);
						convertView.setTag(viewHolder);
					} else {
						viewHolder = (CityViewHolder) convertView.getTag();
					}
					CityDialog.JalvaZoCity city = (CityDialog.JalvaZoCity) this.cities.get(position);
					viewHolder.titleView.setText(city.getName());
					viewHolder.summaryView.setText((CharSequence) this.areaNames.get(position));
					return convertView;
				}

				/**
				 * Read by onQueryTextChange to decide whether to show the loading child.
				 */
				@Override
				public boolean isEmpty() {
					return this.cities.isEmpty();
				}

				private static final class CityViewHolder {
					TextView titleView;
					TextView summaryView;
				}
			}

			/**
			 * One background city lookup per query. It holds the dialog only weakly, so a slow
			 * request does not keep a closed dialog in memory; onPreExecute and onPostExecute run
			 * on the UI thread and loadCities on a pool thread.
			 */
			private static final class SearchResultsLoadTask extends AsyncTask<Void, Void, RequestResult<List<CityDialog.JalvaZoCity>>> {

				private final String query;
				private final String apiKey;
				private WeakReference<CityDialog> dialogRef;

				SearchResultsLoadTask(final String query, CityDialog dialog, String apiKey) {
					this.query = query;
					this.dialogRef = new WeakReference<>(dialog);
					this.apiKey = apiKey;
				}

				/**
				 * Builds a GET request with the key in the X-Api-Key header and the base URL from
				 * the system property jalvazo.weather.url when set. The query is made URL-safe by
				 * Uri.encode, so "New York" becomes "New%20York", and the response is parsed as a
				 * list of JalvaZoCity. A CertificateException is wrapped in a RequestResult, so
				 * onSearchResult shows it as an error toast.
				 */
				protected RequestResult<List<CityDialog.JalvaZoCity>> loadCities(Void... param) {
					CityDialog dialog = this.dialogRef.get();
					RequestRunner requestRunner;
					try {
						requestRunner = RequestRunner.newBuilder(CityDialog.getHostActivity(dialog))
								.setRequestFactory(ApiClientFactory.getInstance(CityDialog.getHostActivity(dialog)).getDefaultRequestFactory())
								.setMethod("GET")
								.addHeaders(new TreeMap<String, String>() {{
									put("X-Api-Key", apiKey);
								}})
								.setUrl(System.getProperty("jalvazo.weather.url", "https://weather.api.example") + "/api/v1/lookup/city?name=" + Uri.encode(this.query))
								.setResultType(new TypeToken<List<CityDialog.JalvaZoCity>>() {}.getType())
								.build();
						return BuildUtils.requireNonNull(requestRunner.execute());
					} catch (CertificateException e) {
						return new RequestResult<>(e);
					}
				}

				/**
				 * Hands the result to the dialog on the UI thread.
				 */
				protected void deliverResult(RequestResult<List<CityDialog.JalvaZoCity>> result) {
					CityDialog dialog = this.dialogRef.get();
					dialog.onSearchResult(result);
				}

				/* Override {@link AsyncTask#doInBackground(Object[])} */
				@Override
				protected RequestResult<List<JalvaZoCity>> doInBackground(Void[] param) {
					// Runs on a thread from THREAD_POOL_EXECUTOR.
					return this.loadCities(param);
				}

				/* Override {@link AsyncTask#onPostExecute(Object)} */
				@Override
				protected void onPostExecute(RequestResult<List<JalvaZoCity>> listRequestResult) {
					deliverResult(listRequestResult);
				}

				/* Override {@link AsyncTask#onPreExecute()} */
				@Override
				protected void onPreExecute() {
					CityDialog dialog = this.dialogRef.get();
					// Shows child 1 before the request starts.
					ViewUtils.setDisplayedChildIfChanged(CityDialog.getAnimator(dialog), 1);
				}
			}

			/**
			 * Delivers queued queries to the dialog on the looper's thread while holding the
			 * dialog only weakly.
			 */
			private static final class SearchHandler extends Handler {

				private final WeakReference dialogRef;

				SearchHandler(final Looper looper, CityDialog dialog) {
					super(looper);
					this.dialogRef = new WeakReference<>(dialog);
				}

				// Replaces any pending query, so the search runs only after a second without typing
				void scheduleSearch(final String query) {
					this.removeMessages(1);
					this.sendMessageDelayed(this.obtainMessage(1, query), 1000L);
				}

				/* Override {@link Handler#handleMessage(Message)} */
				@Override
				public void handleMessage(final Message message) {

					// What 1 is the only message this handler sends, and any other message falls
					// back to Handler. A cleared reference means the dialog is gone, so the query
					// is dropped.
					switch (message.what) {
						case 1:
							CityDialog dialog = (CityDialog) this.dialogRef.get();
							if (dialog != null) {
								dialog.performSearch((String) BuildUtils.requireNonNull(message.obj));
							}
							break;
						default:
							super.handleMessage(message);

					}

				}

			}

		}

	}
}
