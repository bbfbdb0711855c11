/*
 * Base activity for screens tied to one device. It reads the device id from the launch intent and
 * loads that device's row through a CursorLoader. Once both the account and the device are known,
 * it runs DeviceInfoLoadTask to fetch the audio info. Connectivity broadcasts and the device's
 * online flag decide whether a connection-lost dialog or an error dialog is shown; only one of
 * them is up at a time. The hardware volume keys, passed through KeyRepeatHandler, change the
 * volume in steps of 10. Each change is shown in a popup, pushed to DeviceSettingsService and
 * announced to weakly held listeners. The device id, device and connected flag survive recreation
 * through the Parcelable State.
 */
package com.solnenix.jalvazo.ui;

import dialog.AlertDialogBuilder;
import app.provider.ProviderContract.Devices;
import app.util.LoaderUtils;
import util.Logger;
import app.util.NetworkUtils;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.google.api.client.http.HttpResponseException;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.helpers.JalvaZoConnectionDialogHelper;
import com.solnenix.jalvazo.model.device.DeviceInfoAudio;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.local.DeviceVO.DeviceProjection;
import com.solnenix.jalvazo.services.DeviceSettingsService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseDeviceActivity extends BaseAccountActivity implements LoaderManager.LoaderCallbacks {

	private static final int LOADER_ID_DEVICE = R.id.loader_device;
	private static final String EXTRA_STATE = "com.solnenix.jalvazo.ui.BaseDeviceActivity.EXTRA_STATE";
	private static final String EXTRA_DEVICE_ID = "com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID";

	/**
	 * Holds WeakReferences to OnVolumeChangeListener, so registering a listener does not keep it
	 * alive. Cleared entries are pruned whenever notifyVolumeChanged, addVolumeListener or
	 * removeVolumeListener walks the set.
	 */
	final private Set volumeListeners = new HashSet();
	
	private long deviceId;
	private DeviceVO device;
	private Dialog errorDialog;
	private Dialog lostConnectionDialog;
    /**
     * Set when volumeKeys consumes a key down, so the matching key up is still handled in onKeyUp
     * even if shouldHandleVolumeKeys has since turned false.
     */
    private boolean keyHeld;
    private boolean connected;
    /**
     * The most recently started info task; restartDeviceInfoTask compares against it to avoid a
     * second fetch for the same account and device.
     */
    private DeviceInfoLoadTask loadTask;
    private VolumePopupWindow volumePopup;
    /**
     * Audio info from the last finished fetch. Every volume step, mute and save is a no-op while
     * it is null, which holds until the first task completes.
     */
    private DeviceInfoAudio audio;
    private final VolumePopupWindow.OnVolumeChangeListener volumePopupListener = new VolumePopupWindow.OnVolumeChangeListener() {

		@Override
		public void onVolumeChanged(int volume) {
			// A change made in the popup cancels any key repeat in progress, so a held key does
			// not keep overriding the value just chosen.
			volumeKeys.cancelRepeat();
			saveVolume(volume);
		}};
    private final KeyRepeatHandler.KeyRepeatCallback volumeKeyCallback = new KeyRepeatHandler.KeyRepeatCallback() {

        @Override
        public boolean onKeyDown(final int keyCode, final KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    increaseVolume();
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    decreaseVolume();
                    break;
            }
            return true;
        }

        @Override
        public void onKeyUp(final int keyCode, final KeyEvent event) {
        }

        @Override
        public boolean shouldRepeat(final int keyCode, final KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    increaseVolume();
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    decreaseVolume();
                    break;
            }
            return true;
        }
    };
    private final KeyRepeatHandler volumeKeys = new KeyRepeatHandler(volumeKeyCallback, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
    /**
     * Each connectivity change either restores the connection, dismissing both dialogs, or marks
     * it lost and shows the dialog. It is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (NetworkUtils.isNetworkConnected(context)) {
                    onConnectionRestored();
                } else {
                    showDisconnectedDialog();
                }
            }
        }
    };

	/**
	 * Subclasses return the view the volume popup is anchored to. The default null means no popup
	 * is shown, although the volume still changes.
	 */
	protected View getAnchorView() {
        return null;
	}

	protected final DeviceVO getDevice() {
		return device;
	}
	
	public final long getLocalDeviceId() {
		return deviceId;
	}
	
	/**
	 * True only after a device row has loaded and it reports online; onLoaderReset makes this
	 * false again.
	 */
	protected final boolean isDeviceUsable() {
		return (device != null && device.online);
	}

    protected final boolean isConnected() {
        return connected;
    }

    protected void requestDeviceInfo(final AccountVO account, final DeviceVO device) {
        restartDeviceInfoTask(account, device);
    }

    /**
     * Does nothing while either dialog is already showing, so an error dialog is never covered by
     * a connection dialog.
     */
    protected void showConnectionDialog(final DeviceVO deviceVO) {
        if (errorDialog == null && lostConnectionDialog == null) {
            lostConnectionDialog = JalvaZoConnectionDialogHelper.getInstance().showConnectionLost(this, deviceVO);
        }
    }

    /**
     * Called when the device is online. It dismisses both dialogs and sends the analytics event
     * only if a lost-connection dialog was actually up. It then refetches audio info, but only
     * once an account has loaded.
     */
    protected void handleDeviceStateChanged(final DeviceVO deviceVO) {
        if (lostConnectionDialog != null) {
            lostConnectionDialog.dismiss();
            lostConnectionDialog = null;
            AnalyticsUtils.sendEvent(getGATracker(), "JalvaZo", "Lost Connection Dialog Canceled");
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (mAccount != null) {
            requestDeviceInfo(mAccount, deviceVO);
        }
    }

    public void onDeviceLoaded(final Loader loader, final Cursor data) {
        // Only the first row is read; an empty cursor leaves the current device unchanged.
        if (data == null) {
            Logger.log("BaseDeviceActivity", "onLoadFinished() data is null");
            return;
        }
        if (data.moveToFirst()) {
            device = new DeviceVO(data);
            if (device.online) {
                handleDeviceStateChanged(device);
            } else {
                showConnectionDialog(device);
            }
        }
    }

    public void showDisconnectedDialog() {
        // The flag is cleared even when a dialog is already showing and no new one is created.
        connected = false;
        if (errorDialog == null && lostConnectionDialog == null) {
            lostConnectionDialog = JalvaZoConnectionDialogHelper.getInstance().showConnectionLostForDevice(this, device);
        }
    }

    protected void onConnectionRestored() {
        connected = true;
        if (lostConnectionDialog != null) {
            lostConnectionDialog.dismiss();
            lostConnectionDialog = null;
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

	/**
	 * if the new volumes are set, each registered {@link VolumePopupWindow.OnVolumeChangeListener#onVolumeChanged(int)} should be called.
	 * @param volume represents the current changed volume level
	 */
	public void notifyVolumeChanged(final int volume) {
		// The cached audio is updated before the listeners run, so a listener that reads it sees
		// the new level.
		if (audio != null) {
			audio.setVolume(volume);
		}
		for (final Iterator itr = volumeListeners.iterator(); itr.hasNext();) {
			final WeakReference<VolumePopupWindow.OnVolumeChangeListener> ref = (WeakReference<VolumePopupWindow.OnVolumeChangeListener>) itr
					.next();
			final VolumePopupWindow.OnVolumeChangeListener listener = ref.get();
			if (listener == null) {
				itr.remove();
			} else {
				listener.onVolumeChanged(volume);
			}
		}
	}

	/**
	 * Listeners are compared by identity, and one already present is not added again. For example,
	 * adding the same listener twice leaves one reference, so it is notified once per change.
	 */
	public void addVolumeListener(final VolumePopupWindow.OnVolumeChangeListener volumeListener) {
		boolean found = false;
        for (final Iterator itr = volumeListeners.iterator(); itr.hasNext();) {
            final WeakReference<VolumePopupWindow.OnVolumeChangeListener> ref = (WeakReference<VolumePopupWindow.OnVolumeChangeListener>) itr.next();
            final VolumePopupWindow.OnVolumeChangeListener listener = ref.get();
            if (listener == null) {
                itr.remove();
            } else {
                if (listener == volumeListener) {
                    found = true;
                }
            }
        }
		if (!found) {
			volumeListeners.add(new WeakReference<VolumePopupWindow.OnVolumeChangeListener>(volumeListener));
		}
	}

	public void removeVolumeListener(final VolumePopupWindow.OnVolumeChangeListener volumeListener) {
		for (final Iterator itr = volumeListeners.iterator(); itr.hasNext();) {
			final WeakReference<VolumePopupWindow.OnVolumeChangeListener> ref = (WeakReference<VolumePopupWindow.OnVolumeChangeListener>) itr.next();
			final VolumePopupWindow.OnVolumeChangeListener listener = ref.get();
			// Both the given listener and any collected references are dropped in the same pass.
			if (listener == null || listener == volumeListener) {
				ref.clear();
				itr.remove();
			}
		}
	}

    @Override
    public void onAccountLoaded(final AccountVO account) {
        super.onAccountLoaded(account);
        // The account and the device can arrive in either order. handleDeviceStateChanged fetches
        // when the device comes second, and this covers the case where the account comes second.
        if (device != null) {
            requestDeviceInfo(account, device);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent is handled first; a saved State then replaces deviceId, device and connected
		// with the values from before recreation.
		handleIntent(getIntent());
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (savedInstanceState != null) {
			State state = (State)savedInstanceState.getParcelable(EXTRA_STATE);
			if (state != null) {
				deviceId = state.deviceId;
				device = state.device;
                connected = state.connected;
			}
		}
	}

	@Override
	public android.content.Loader onCreateLoader(int id, Bundle args) {
		switch (id) {
		case LOADER_ID_DEVICE:
			// Queries the single device row by id with DeviceProjection; any other loader id is a
			// programming error and throws.
			return new CursorLoader(this, Devices.buildUriFromId(deviceId), DeviceProjection.PROJECTION, null, null, null);
		default:
			throw new RuntimeException("onCreateLoader(): unhandled loader id: " + id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader, receiver and task are torn down before the dialogs, so no late callback can
		// reopen a dialog on a destroyed activity.
		LoaderUtils.destroyLoaderIfExists(getLoaderManager(), LOADER_ID_DEVICE);
        unregisterReceiver(connectivityReceiver);
        cancelDeviceInfoTask();
        if (lostConnectionDialog != null) {
			lostConnectionDialog.dismiss();
			lostConnectionDialog = null;
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The mute key is swallowed on key down and acted on at key up.
		if (shouldHandleVolumeKeys()) {
			//Ignore volume mute button.
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return true;
			default:
				if (volumeKeys.handleKeyDown(keyCode, event)) {
					keyHeld = true;
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// keyHeld lets the key up that ends a consumed press reach volumeKeys even if volume
		// handling has been switched off meanwhile.
		if (keyHeld || shouldHandleVolumeKeys()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				mute();
				return true;
			default:
				if (volumeKeys.handleKeyUp(keyCode, event)) {
					keyHeld = false;
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLoadFinished(android.content.Loader loader, Object data) {
		onDeviceLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(android.content.Loader loader) {
		// Dropping the device makes isDeviceUsable false until a new row loads.
		device = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets volumeKeys when the screen pauses, so key tracking starts over after resume.
		volumeKeys.reset();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		State state = new State();
		state.deviceId = deviceId;
		state.device = device;
        state.connected = connected;
		outState.putParcelable(EXTRA_STATE, state);
	}

    @Override
    protected void onStart() {
        super.onStart();

        // Catches a connection that is already down when the screen starts, since only later
        // changes arrive through the receiver.
        if (!NetworkUtils.isNetworkConnected(this)) {
            showDisconnectedDialog();
        }
    }

    /**
     * Subclasses return false to let the volume keys fall through to super.
     */
    protected boolean shouldHandleVolumeKeys() {
		return true;
	}

	/**
	 * This is the method where we should show the error dialogs, if any.
	 */
	public void showError(final Exception exception) {
		// The error dialog replaces a lost-connection dialog. It is created once and then reused,
		// and it is shown only if it is not already visible and the activity is not finishing.
		if (lostConnectionDialog != null) {
			lostConnectionDialog.dismiss();
			lostConnectionDialog = null;
		}

		if (errorDialog == null) {
			errorDialog = createErrorDialog(exception);
		}

		if (!errorDialog.isShowing() && !isFinishing()) {
			errorDialog.show();
		}
	}

    private void cancelDeviceInfoTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // With cancel(false) a request already running is not interrupted, but AsyncTask then
            // skips onPostExecute, so its result is never applied.
            loadTask.cancel(false);
        }
    }

    @SuppressWarnings("deprecation")
    private Dialog createErrorDialog(final Exception exception) {

        // Only HTTP response errors and JSON parse errors get the error alert; any other exception
        // falls back to the connection-lost dialog.
        if (!(exception instanceof HttpResponseException || exception instanceof JsonSyntaxException)) {
            return JalvaZoConnectionDialogHelper.getInstance().showConnectionLost(this, device);
        }

        final AlertDialogBuilder builder = new AlertDialogBuilder(this)
                .setTitle(R.string.Alert_Error);
        // Both OK and cancel send the user home, so the dialog has no path that stays on this
        // screen.
        builder.setPositiveButton(getText(R.string.Button_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                navigateToHome();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                navigateToHome();
            }
        });
        return builder.create();
    }

    private void executeDeviceInfoTask(final AccountVO account, final DeviceVO device) {
        loadTask = new DeviceInfoLoadTask(account,device);
        // Runs on the thread pool, so the fetch does not wait behind other AsyncTasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void restartDeviceInfoTask(final AccountVO account, final DeviceVO device) {
        // A task still running for an equal account and device is kept. Otherwise the running task
        // is cancelled and a new one started; a finished or cancelled task is simply replaced.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && !loadTask.isCancelled()) {
            if (account.equals(loadTask.account) && device.equals(loadTask.device)) {
                return;
            }
            cancelDeviceInfoTask();
        }
        executeDeviceInfoTask(account, device);
    }

	private void handleIntent(final Intent intent) {
        // An intent without the extra leaves deviceId and the loader untouched.
        if (!intent.hasExtra(EXTRA_DEVICE_ID)) return;
        deviceId = intent.getLongExtra(EXTRA_DEVICE_ID, -1L);
        LoaderUtils.initLoader(getLoaderManager(), LOADER_ID_DEVICE, this);
    }

    private void saveVolume(final int volume) {
        final AccountVO account = getAccountVO();
        final DeviceVO device = getDevice();
        // Needs audio, an account and a device with a host; otherwise the change is dropped with
        // no feedback. When all are present it updates the local level, notifies the listeners,
        // and sends the value through DeviceSettingsService.
        if (audio != null && account != null && device != null && device.host != null) {
            audio.setVolume(volume);
            notifyVolumeChanged(volume);
            DeviceSettingsService.setVolume(this, "volume", account, device, volume);
        }
    }

    private void decreaseVolume() {
        if (audio != null) {
            // At 5 the step gives -5, which is clamped to 0. At 0 it gives -10, which is left
            // unapplied, but the popup still shows the current level.
            int newValue = audio.getVolume() - 10;
            if (newValue <= -1 && newValue >= -9) {
                newValue = 0;
            }
            //Only apply the new level when it is within range.
            if (newValue >= 0) {
                audio.setVolume(newValue);
                saveVolume(newValue);
            }

            showVolumePopup(audio);
        }
    }

    private void mute() {
        saveVolume(0);
    }

    private void increaseVolume() {
        if (audio != null) {
            // At 95 the step gives 105, which is clamped to 100. At 100 it gives 110, which is not
            // applied.
            int newValue = audio.getVolume() + 10;
            if (newValue > 100 && newValue < 110) {
                newValue = 100;
            }
            if (newValue <= 100) {
                audio.setVolume(newValue);
                saveVolume(newValue);
            }
            showVolumePopup(audio);
        }
    }

    /**
     * The popup is created on first use, bound to this audio object; later calls only update its
     * level. It is positioned at the top centre, offset by the dimension resource.
     */
    private void showVolumePopup(final DeviceInfoAudio audio) {
        View anchor = getAnchorView();
        if (anchor != null) {
            if (volumePopup == null) {
                volumePopup = new VolumePopupWindow(this, volumePopupListener, audio);
            } else {
                volumePopup.setVolume(audio.getVolume());
            }
            if (!volumePopup.isShowing()) {
				int offsetY = (int) getResources().getDimension(R.dimen.LMVolumePopupYOffset);
                volumePopup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offsetY);
            }
        }
    }

	/**
	 * The fetch runs in doInBackground, and onPostExecute applies the result on the UI thread.
	 */
	private final class DeviceInfoLoadTask extends AsyncTask<Void,Void,RequestResult<DeviceInfoAudio>> {

        private final AccountVO account;
        private final DeviceVO device;

        DeviceInfoLoadTask(final AccountVO account, final DeviceVO device) {
            this.account = account;
            this.device = device;
        }

		protected RequestResult<DeviceInfoAudio> fetchDeviceInfo(Void... voids) {
			try {
				ApiClientFactory clientFactory = ApiClientFactory.getInstance(BaseDeviceActivity.this);
				return JalvaZo.Audio.getAudio(BaseDeviceActivity.this, clientFactory.getPlainRequestFactory(), RequestTimeout.JALVAZO_DEFAULT, account, device);
			} catch (IOException | CertificateException e) {
				return new RequestResult<>(e);
			}
		}

        protected void onDeviceInfoFetched(RequestResult<DeviceInfoAudio> result) {
            if (result != null) {
                // audio takes whatever the result holds before any error is shown.
                audio = result.result;
                if (result.exception != null) {
                    showError(result.exception);
                }
            }
        }

        @Override
        protected RequestResult<DeviceInfoAudio> doInBackground(final Void... voids) {
            return fetchDeviceInfo(voids);
        }

        @Override
        protected void onPostExecute(final RequestResult<DeviceInfoAudio> result) {
            onDeviceInfoFetched(result);
        }
    }

	/**
	 * Parcel layout: deviceId as a long, then device as a Parcelable, then connected as an int (1
	 * or 0). State(Parcel) must read the fields back in this same order.
	 */
	private static final class State implements Parcelable {

		public static final Creator<State> CREATOR = new Creator<State>() {
			@Override
			public State createFromParcel(Parcel in) {
				return new State(in);
			}

			@Override
			public State[] newArray(int size) {
				return new State[size];
			}
		};

		long deviceId;
		DeviceVO device;
        boolean connected;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(deviceId);
			out.writeParcelable(device, 0);
            out.writeInt(connected ? 1 : 0);
		}

		State() {}

		State(Parcel in) {
			deviceId = in.readLong();
			device = (DeviceVO) in.readParcelable(DeviceVO.class.getClassLoader());
            connected = in.readInt() != 0;
		}
	}
}
