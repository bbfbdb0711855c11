/*
 * Keeps the device's preinstalled app list and per-package install states current by polling
 * through the JalvaZo client. Between onStart and onStop, PollingHandler calls refreshApps about
 * every 1.5 seconds. refreshApps fetches the apps and then their status and hands the result to
 * ResultHandler, which passes it to applyResult. applyResult rebuilds both state maps and pushes
 * visibleStates to the host activity and the parent fragment when they implement StateListener.
 * AppsStateHelperData carries the state across recreation.
 */
package com.solnenix.jalvazo.ui.store;

import app.util.CollectionUtils;
import util.Logger;
import util.MessageHandler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.BaseFragment;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StoreAppsListStateHelperFragment extends BaseFragment {
	private static final String LOG_TAG = "AppStateHelperFragment";

	private static final String EXTRA_STATE = "com.solnenix.jalvazo.store.ui.AppState.Helper.EXTRA_STATE";

	/**
	 * stateByPackage holds the reported states plus local queued marks. visibleStates is what
	 * listeners receive, and it also gains the derived installed entries from syncInstalledStates.
	 */
	private final Map stateByPackage = new ArrayMap();
	private final Map visibleStates = new ArrayMap();
	private final List apps = new ArrayList();

	private Context context;

	private AccountVO account;
	private Long deviceId;
	private DeviceVO device;
	private boolean loaded;

	private ResultHandler resultHandler;
	private PollingHandler poller;

	private void stopPolling() {
		if (poller != null) poller.stopPolling();
		// Results already queued are discarded, so none of them reaches applyResult after the
		// stop. resultHandler is created in onCreate, so this needs onCreate to have run.
		resultHandler.removeCallbacksAndMessages(null);
	}

	// Apps that have widgets are shown as installed unless another state is known.
	private void syncInstalledStates() {
		for (int i = 0, n = apps.size(); i < n; i++) {
			DeviceApp app = (DeviceApp) apps.get(i);
			List widgets = app.getWidgets();
			String pkg = app.getPackageName();
			if (widgets != null && !widgets.isEmpty()) {
				if (visibleStates.get(pkg) == null) {
					visibleStates.put(pkg, new DeviceAppState(pkg, "installed", 0));
				}
			} else {
				DeviceAppState prev = (DeviceAppState) visibleStates.get(pkg);
				// For an app without widgets, an installed entry is removed from visibleStates
				// whatever its source, while other states stay and stateByPackage is untouched.
				if (prev != null && "installed".equals(prev.getState())) {
					visibleStates.remove(pkg);
				}
			}
		}
	}

	private void notifyListeners(Map states) {
		Object l = getActivity();
		if (l instanceof StateListener) {
			((StateListener) l).onStatesChanged(states);
		}

		l = getParentFragment();
		if (l instanceof StateListener) {
			((StateListener) l).onStatesChanged(states);
		}
	}

	public void suspendPolling() {
		stopPolling();
	}

	public AppsStateHelperData createStateData() {
		return new AppsStateHelperData(stateByPackage, apps, loaded);
	}

	void refreshApps() {
		Context context = this.context;
		AccountVO account = this.account;
		Long deviceId = this.deviceId;
		DeviceVO device = this.device;

		RequestResult result;

		if (context != null && account != null && deviceId != null) {
			// The cached device is looked up again by id when it is missing or its id no longer
			// matches deviceId. If the lookup finds nothing, this round does nothing.
			if (device == null || device.id != deviceId) {
				device = DeviceVO.getById(context.getContentResolver(), deviceId);
				this.device = device;
				if (device != null) this.deviceId = device.id;
			}

			if (device != null) {
				result = fetchPreinstalledApps(context, account, device);

				// A failed app fetch is posted without making the status request, and the app list
				// keeps its earlier contents.
				if (result.exception != null) {
					resultHandler.postResult(new RequestResult(result.exception));
				} else {
					apps.clear();
					// The app list is replaced before the status request, so syncInstalledStates
					// sees the new apps when that status result is applied.
					apps.addAll((List) result.result);

					try {
						result = JalvaZo.Apps.getAppStatus(context, ApiClientFactory.getInstance(context).getPlainRequestFactory(),
								RequestTimeout.JALVAZO_DEFAULT, account, device);
					} catch (CertificateException e) {
						result = new RequestResult(e);
					}

					resultHandler.postResult(result);
				}
			}
		}
	}

	RequestResult fetchPreinstalledApps(Context context, AccountVO account, DeviceVO device) {
		RequestResult result;
		try {
			result = JalvaZo.Apps.getApps(context, ApiClientFactory.getInstance(context).getPlainRequestFactory(),
					RequestTimeout.JALVAZO_DEFAULT, account, device);
		} catch (CertificateException e) {
			Logger.error(LOG_TAG, "fetchPreinstalledApps()", e);
			result = new RequestResult(e);
		}

		// Apps that are not preinstalled are collected and then removed from the returned list
		// itself, so result.result changes in place. For example, [A preinstalled, B not, C
		// preinstalled] leaves [A, C].
		if (result.exception == null) {
			// Keep only the preinstalled apps in the result.
			List apps = (List) result.result;
			List notPreinstalled = new ArrayList(apps.size());
			for (int i = 0, n = apps.size(); i < n; i++) {
				DeviceApp app = (DeviceApp) apps.get(i);
				if (!app.isPreinstalled()) {
					notPreinstalled.add(app);
				}
			}
			apps.removeAll(notPreinstalled);
		}

		return result;
	}

	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (resultHandler == null) {
			resultHandler = new ResultHandler(this);
		}

		if (poller == null) {
			poller = new PollingHandler(this);
		}

		if (savedInstanceState != null) {
			restoreState((AppsStateHelperData) savedInstanceState.getParcelable(EXTRA_STATE));
		}
	}

	public void onDestroy() {
		super.onDestroy();
		stopPolling();
	}

	public void onDetach() {
		super.onDetach();
		this.context = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_STATE, createStateData());
	}

	public void onStart() {
		super.onStart();
		// Listeners receive the current states at once, before the first poll result arrives.
		notifyListeners(visibleStates);
		startPolling();
	}

	public void onStop() {
		super.onStop();
		suspendPolling();
	}

	public Map getVisibleStates() {
		return visibleStates;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Marks a package as queued in both maps and notifies at once. The next poll result that
	 * differs from stateByPackage replaces the mark.
	 */
	protected final void markQueued(String path) {
		stateByPackage.put(path, new DeviceAppState(path, "queued", 0));
		visibleStates.put(path, new DeviceAppState(path, "queued", 0));
		notifyListeners(visibleStates);
	}

	protected void notifyDisplayChanged() {
		notifyListeners(visibleStates);
	}

	void applyResult(RequestResult result) {
		if (isAdded()) {
			final List states = (List) result.result;
			// A null list is ignored, and so is a list that CollectionUtils.hasSameElements finds
			// equal to the stored states, so unchanged polls cause no rebuild or notification.
			if (states != null && !CollectionUtils.hasSameElements(stateByPackage.values(), states)) {
				stateByPackage.clear();
				visibleStates.clear();
				for (int i = 0, n = states.size(); i < n; i++) {
					DeviceAppState state = (DeviceAppState) states.get(i);
					stateByPackage.put(state.getPackageName(), state);
					visibleStates.put(state.getPackageName(), state);
				}
				this.syncInstalledStates();
				this.loaded = true;
				notifyListeners(visibleStates);
			}
		}
	}

	public void restoreState(AppsStateHelperData state) {
		if (state != null) {
			stateByPackage.clear();
			// Both maps start from the same saved states, and syncInstalledStates then adds the
			// derived installed entries to visibleStates only.
			stateByPackage.putAll(AppsStateHelperData.getStates(state));

			visibleStates.clear();
			visibleStates.putAll(AppsStateHelperData.getStates(state));

			apps.clear();
			apps.addAll(AppsStateHelperData.getApps(state));

			loaded = AppsStateHelperData.isLoaded(state);

			this.syncInstalledStates();
			notifyListeners(visibleStates);
		}
	}

	public void setAccount(AccountVO account) {
		this.account = account;
	}

	public void setDevice(DeviceVO device) {
		this.device = device;
		this.deviceId = device == null ? null : device.id;
	}

	public void startPolling() {
		if (poller != null) poller.startPolling();
	}

	public static final class AppsStateHelperData implements Parcelable {
		public static final Creator<AppsStateHelperData> CREATOR = new Creator<AppsStateHelperData>() {
			public AppsStateHelperData createFromParcel(Parcel parcel) {
				return new AppsStateHelperData(parcel);
			}

			public AppsStateHelperData[] newArray(int size) {
				return new AppsStateHelperData[size];
			}
		};

		private final Map states;
		private final List apps;
		private final boolean loaded;

		static Map getStates(AppsStateHelperData data) {
			return data.states;
		}

		static boolean isLoaded(AppsStateHelperData data) {
			return data.loaded;
		}

		static List getApps(AppsStateHelperData data) {
			return data.apps;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel parcel, int parcelableFlags) {
			// The fields are written as states, apps, loaded, and the Parcel constructor must read
			// them back in that same order.
			parcel.writeMap(states);
			parcel.writeTypedList(apps);
			parcel.writeInt(loaded ? 1 : 0);
		}

		private AppsStateHelperData(Map states, List apps, boolean loaded) {
			this.states = states;
			this.apps = apps;
			this.loaded = loaded;
		}

		private AppsStateHelperData(Parcel parcel) {
			states = parcel.readHashMap(DeviceAppState.class.getClassLoader());
			apps = parcel.createTypedArrayList(DeviceApp.CREATOR);
			loaded = parcel.readInt() != 0;
		}
	}

	public interface StateListener {
		void onStatesChanged(Map<String, DeviceAppState> states);
	}

	private static final class ResultHandler extends Handler {
		private final WeakReference fragmentRef;

		ResultHandler(StoreAppsListStateHelperFragment fragment) {
			this.fragmentRef = new WeakReference(fragment);
		}

		void postResult(RequestResult result) {
			// Only the newest result is kept, because an older one still queued is removed before
			// sending.
			removeMessages(1);
			sendMessage(obtainMessage(1, result));
		}

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				RequestResult result = (RequestResult) msg.obj;
				if (result == null) {
					throw new IllegalArgumentException("msg.obj must be an instance of RequestResult<List<DeviceInfoAppUpgrade>>");
				}
				// Through the weak reference the fragment can be collected while messages are
				// pending, and a cleared reference drops the result.
				StoreAppsListStateHelperFragment fragment = (StoreAppsListStateHelperFragment) this.fragmentRef.get();
				if (fragment != null) {
					fragment.applyResult(result);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}

	private static final class PollingHandler extends MessageHandler {
		private final WeakReference fragmentRef;
		private boolean running;

		PollingHandler(StoreAppsListStateHelperFragment fragment) {
			this.fragmentRef = new WeakReference(fragment);
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				// A message that fires after stopPolling is ignored.
				if (!this.running) return true;
				StoreAppsListStateHelperFragment fragment = (StoreAppsListStateHelperFragment) this.fragmentRef.get();
				if (fragment != null) {
					fragment.refreshApps();
					// The flag is checked again after the refresh, so a stop during it prevents
					// rescheduling. Otherwise the next poll is set 1500 ms out.
					if (!running) return true;
					postDelayed();
				} else {
					// When the fragment is gone, polling ends and nothing is rescheduled.
					running = false;
				}

				return true;
			} else {
				return super.handleMessage(msg);
			}
		}

		void postNow() {
			removeMessages(1);
			sendEmptyMessage(1);
		}

		void postDelayed() {
			removeMessages(1);
			sendEmptyMessageDelayed(1, 1500L);
		}

		void startPolling() {
			// A start while already running does nothing, so only one poll chain exists, and the
			// first refresh happens immediately.
			if (!running) {
				running = true;
				postNow();
			}
		}

		void stopPolling() {
			running = false;
			removeMessages(1);
		}
	}
}
