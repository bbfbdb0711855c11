/*
 * Bridges Android status-bar notifications to BLE devices by acting as a notification listener, an
 * advertising GATT server and a GATT client to devices kept in BluetoothDeviceStorage. Each posted
 * notification is cached under a derived integer uid and announced on the Notification Source
 * characteristic. A device then writes a request to the Control Point, and the cached
 * notification's attributes are encoded and returned on the Data Source characteristic. App
 * commands arrive as broadcasts through GattCommandReceiver, and results go back as broadcasts.
 * Most Bluetooth callbacks are reposted to one Handler, so the connection maps, the
 * connected-device set and the retry state change on a single thread.
 */
package com.solnenix.jalvazo.services;

import util.Logger;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.solnenix.jalvazo.helpers.BluetoothDeviceStorage;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.notifications.GattUtils;
import com.solnenix.jalvazo.model.notifications.NotificationAttribute;
import com.solnenix.jalvazo.model.notifications.NotificationAttributesEncoder;
import com.solnenix.jalvazo.model.notifications.NotificationDataParser;
import com.solnenix.jalvazo.model.notifications.NotificationMessage;
import com.solnenix.jalvazo.model.notifications.NotificationUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.collection.ArraySet;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import com.google.common.primitives.Longs;

/**
 * The notification callbacks only run while the system has this listener enabled;
 * isNotificationListenerEnabled lets callers check that setting before expecting any messages to
 * reach devices.
 */
public class NotificationService extends NotificationListenerService {
	static final String LOG_TAG = NotificationService.class.getSimpleName();

	/**
	 * Counts consecutive failed client connection attempts that ended with status 133. A
	 * successful connect resets it to zero, and once it reaches 3, retries switch to auto-connect
	 * mode.
	 */
	int retryCount = 0; // BLE connection retry counter
	private boolean isListening = false;
	/**
	 * Devices currently connected to our GATT server, added and removed by onSubscriptionChanged.
	 * Notification messages are sent only to these, and isDeviceConnected consults only this set.
	 */
	private final Set connectedDevices = new ArraySet();
	/**
	 * Client-side connections keyed by device address. openConnection adds entries, while
	 * cancelConnection and the disconnect paths remove them. At most one BluetoothGatt is kept per
	 * address, because a new attempt cancels the old one first.
	 */
	final HashMap gattConnections = new HashMap();
	private final GattCommandReceiver commandReceiver = new GattCommandReceiver();

    private BluetoothLeAdvertiser advertiser;
    BluetoothGattServer gattServer;
    private BluetoothGattService gattService;  // Bluetooth LE service.

    BluetoothManager bluetoothManager;  // Bluetooth manager used to find Bluetooth adapters.

    private enum AdvertiseState {
        STARTED,
        STOPPED
    }
    /**
     * Set by the advertise callbacks and by shutdownGattServer. Command handlers use STARTED to
     * choose between connecting directly and initializing the server first.
     */
    AdvertiseState advertiseState = AdvertiseState.STOPPED;  // Track current BLE advertising state.
    private final Object timeOffsetLock = new Object();  // Guards the time offset.

    private BluetoothLeScannerCompat scanner;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs the service. Bluetooth callbacks post here so that shared state changes happen in
     * order on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Time in milliseconds of the last notification checked by isNotificationAllowed; it drives
     * the throttle for repeated ongoing updates.
     */
    private long lastNotificationTime = 0;

    // Cache of notifications. <Notification ID key, statusBarNotification value>
    private final SparseArray notificationCache = new SparseArray();
    // Used to track which notifications' metadata and contents are successfully sent to the device
    final NotificationStatusTracker statusTracker = new NotificationStatusTracker();

    /**
     * Last offset written by the client to STATUS_UUID. It is returned as little-endian bytes for
     * reads of the three notification characteristics, and written under timeOffsetLock.
     */
    int timeOffset; // The time offset of the client.
	/**
	 * Receives batched results of the background scan over stored addresses. It reopens a client
	 * connection, with auto-connect, for any result whose GATT client state is disconnected.
	 */
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onBatchScanResults(List list) {
			super.onBatchScanResults(list);
			Logger.debug(LOG_TAG, "Received background BLE Scan results: " + list.size());
			// startBackgroundScan sets a 60000 ms report delay, so results arrive here in batches;
			// an empty batch does nothing.
			if (list.size() > 0) {
				if (isConnectPermissionMissing()) {
					Logger.warn(LOG_TAG, "Missing BLUETOOTH or BLUETOOTH_CONNECT permission. Unable to detect connection state. Skipped.");
					return;
				}
				for(ScanResult r: (List<ScanResult>) list) {
					BluetoothDevice device = r.getDevice();
					int gattState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
					int gattServerState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
					Logger.debug(LOG_TAG, "Found device " + device.getAddress() + " (gatt: " + gattState + ", gatt_server: " + gattServerState);
					// Only the client-side GATT state is checked, so a device connected to our
					// server but not to our client is still reconnected as a client.
					if (gattState == BluetoothProfile.STATE_DISCONNECTED) {
						Logger.debug(LOG_TAG, "Try to connect to " + device.getAddress());
						openConnection(device, true);
					}

				}
			}

		}

		@Override
		public void onScanFailed(int errorCode) {
			Logger.warn(LOG_TAG, "Background scan failed, error: " + errorCode);
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Logger.debug(LOG_TAG, "Received scan result: 1, type: " + callbackType);
		}
	};

	/**
	 * This callback is used to communicate with devices which connect to our advertisement.
	 */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
		// Runs on the handler thread. It maps server-side connect and disconnect to
		// onSubscriptionChanged through postSubscriptionChanged, and ignores intermediate states.
		private void handleConnectionState(BluetoothDevice device, int status, int newState) {
			Logger.info(LOG_TAG, "GATT Server Connection State changed. Device ( " + device.getAddress() + ") Status: " + GattUtils.statusToString(status) + " State: " + GattUtils.stateToString(newState));
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				postSubscriptionChanged(device, true);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				postSubscriptionChanged(device, false);
			}
		}

        @Override
		public void onCharacteristicReadRequest (BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
			String TAG = NotificationService.LOG_TAG;
			Logger.info(TAG, "onCharacteristicReadRequest " + characteristic.getUuid().toString());
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            // Without the connect permission nothing is sent, so the remote read gets no reply
            // from this method.
            if (isConnectPermissionMissing())
                return;

            if (GattUtils.CHARACTERISTIC_NOTIFICATION_SOURCE.equals(characteristic.getUuid())) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GattUtils.toLittleEndianBytes(timeOffset));
                Logger.debug(TAG, "CHARACTERISTIC_NOTIFICATION_SOURCE");
            }

            if (GattUtils.CHARACTERISTIC_CONTROL_POINT.equals(characteristic.getUuid())) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GattUtils.toLittleEndianBytes(timeOffset));
                Logger.debug(TAG, "CHARACTERISTIC_CONTROL_POINT");
            }

            if (GattUtils.CHARACTERISTIC_DATA_SOURCE.equals(characteristic.getUuid())) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GattUtils.toLittleEndianBytes(timeOffset));
                Logger.debug(TAG, "CHARACTERISTIC_DATA_SOURCE");
            }

			gattServer.sendResponse(device, requestId, 0x101, 0, null);
		}

		@Override
		public void onCharacteristicWriteRequest( BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            if (isConnectPermissionMissing())
                return;

            String TAG = NotificationService.LOG_TAG;
            Logger.info(TAG, "Received characteristic write request (uuid: " + characteristic.getUuid().toString() + ")");

            if (GattUtils.STATUS_UUID.equals(characteristic.getUuid())) {
                int offsetValue = GattUtils.fromLittleEndianBytes(value);
                setTimeOffset(offsetValue);
				if (responseNeeded) {
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
				}
				// Only a log line is deferred to the handler; the offset itself is already stored
				// synchronously above.
				handler.post(() -> Logger.debug(LOG_TAG, "Time Offset Updated"));
            }

            if (GattUtils.CHARACTERISTIC_CONTROL_POINT.equals(characteristic.getUuid())) {
                Logger.debug(TAG,
                    "CHARACTERISTIC_CONTROL_POINT\n" +
                        "Request id: " + requestId + "\n" +
                        "UUID: " + characteristic.getUuid().toString() + "\n" +
                        "preparedWrite is : " + preparedWrite + "\n" +
                        "responseNeeded is : " + responseNeeded + "\n" +
                        "offset: " + offset + "\n" +
                        "value: " + Arrays.toString(value));

                // Only Control Point writes that ask for a response trigger the attribute reply.
                // The echo is sent before the Data Source notification goes out.
                if (responseNeeded) {
					gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
					Logger.info(TAG, "Sending response for request id " + " " + requestId);
					// The same bytes are parsed again to get the uid. A successful notify clears
					// the tracker entry set by markMetadataSent, which later lets
					// onNotificationRemoved send its REMOVED message.
					if (sendNotificationAttributes(device, value)) {
						NotificationDataParser parser = new NotificationDataParser(value);
						int notificationId = parser.getNotificationUid();
						statusTracker.markContentSent(notificationId);
						Logger.info(TAG, "Response sent successfully " + "(request id: " + requestId + ", notification id: " + notificationId + ")");
					}
				}
            }
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			// Posted to the handler so server connection changes are handled on the same thread as
			// the rest of the service state.
			handler.post(() -> handleConnectionState(device, status, newState));
		}
    };

	/**
	 * This callback will be called when advertising on BLE went good or not.
	 */
	private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
		@Override
		public void onStartFailure(int errorCode) {
			Logger.warn(LOG_TAG, "Advertising Failed. Error: " + errorCode);
			if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
				advertiseState = AdvertiseState.STARTED;
				sendInitResult(2);
				connectToStoredDevices();
			} else {
				advertiseState = AdvertiseState.STOPPED;
				sendInitResult(0);
			}
		}

		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			Logger.info(LOG_TAG, "Advertising Started!");
			advertiseState = AdvertiseState.STARTED;
			sendInitResult(2);
			connectToStoredDevices();
		}
	};

	/**
	 * Reposts itself every 2000 ms and does nothing else. onSubscriptionChanged and
	 * shutdownGattServer remove it, and it is only started while at least one device is connected
	 * to the server.
	 */
	private final Runnable keepAliveRunnable = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(this, 2000);
		}
	};

    /**
     * Callback for the client connections opened by connectGatt; every connection state change is
     * reposted to the handler before it is handled.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		private void retryConnect(BluetoothGatt gatt) {
			// Retries use a direct connection until retryCount reaches 3, then auto-connect. For
			// example, the third 133 failure sets retryCount to 3, so that retry passes true.
			openConnection(gatt.getDevice(), retryCount >= 3);
		}

		private void handleConnectionState(int status, int newState, String address, BluetoothGatt gatt, BluetoothDevice device) {
			String TAG = NotificationService.LOG_TAG;
			Logger.info(TAG, "GATT State Changed. Status: " + gattStatusToString(status) + " State: " + connectionStateToString(newState));

			// Any non-success status closes and forgets this connection. Status 133 also schedules
			// a reconnect one second later, which opens a fresh BluetoothGatt because the map
			// entry is already gone by then.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == 133) {
					retryCount++;
					Logger.debug(TAG, "Retry (" + retryCount + ") in 1 second...");
					handler.postDelayed(() -> retryConnect(gatt), 1000);
				}
				Logger.debug(TAG, "Closing GATT");
				try {
					gattConnections.remove(gatt.getDevice().getAddress());
					gatt.close();
				} catch (SecurityException e) {
					Logger.error(LOG_TAG, "Failed to close GATT", e);
				}
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				Logger.debug(TAG, ">> STATE_CONNECTED");
				retryCount = 0;
				gattConnections.put(address, gatt);
				// Bonding is started here only for devices in storage; devices not in storage stay
				// connected without bonding.
				boolean isStored = isDeviceStored(device);
				if (isStored) {
					// Create a new Pairing request if the device is not bonded.
					try {
						int bondState = device.getBondState();
						if (bondState == BluetoothDevice.BOND_NONE) {
							Logger.debug(TAG, "Device " + address + " is NOT BONDED. Bonding...");
							device.createBond();
						} else {
							Logger.debug(TAG, "Device " + address + " is " + bondStateToString(bondState));
						}
					} catch (SecurityException e) {
						Logger.warn(LOG_TAG, "Unknown bond state of " + address + ". Missing permission.");
					}
				} else {
					Logger.debug(TAG, "Not bonding. Device " + address + " is not in storage.");
				}
				// Restarting the scan rebuilds its filters from the current storage contents.
				restartBackgroundScan();
				// The last flag is true when the device is not stored, and receivers read it as
				// disconnected by the user.
				sendSubscribeState(isStored, true, !isDeviceStored(device));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Logger.info(TAG, ">> STATE_DISCONNECTED" + address);
				gattConnections.remove(address);
				Logger.debug(TAG, "Closing GATT");
				try {
					gatt.close();
				} catch (SecurityException e) {
					Logger.error(LOG_TAG, "Unable release GATT interface due to missing BLUETOOTH permission", e);
				}
				// Broadcasts both a disconnect result and the subscribe state, then scans again so
				// the device is reconnected when it reappears.
				Intent intent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT_RESULT");
				intent.putExtra("EXTRA_DATA", device);
				sendBroadcast(intent);
				sendSubscribeState(isDeviceStored(device),false, !isDeviceStored(device));
				restartBackgroundScan();
			}
		}

        @Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String TAG = NotificationService.LOG_TAG;
			Logger.info(TAG, "onCharacteristicRead UUID: " + characteristic.getInstanceId());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The device and address are read from the callback's gatt before posting, and the
            // lambda uses these captured values.
            final BluetoothDevice device = gatt.getDevice();
            final String address = gatt.getDevice().getAddress();
            handler.post(() -> handleConnectionState(status, newState, address, gatt, device));
        }

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String TAG = NotificationService.LOG_TAG;
			Logger.info(TAG, "onServicesDiscovered GATT: " + status);
		}
    };

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs the bond transition. A missing state extra defaults to -1, which
			// bondStateToString shows as UNKNOWN.
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			final String bondStateStr = bondStateToString(bondState);
			final String previousBondStateStr = bondStateToString(prevState);
			Logger.debug(LOG_TAG, "BOND_STATE_CHANGED (" + device.getAddress() + ", " + previousBondStateStr + " -> " + bondStateStr + ")");
		}
	};

    /**
     * Called when Bluetooth state changes.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.info(LOG_TAG, "stateBluetoothReceiver - onReceive");

            if(action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
						if (gattServer == null) {
							initGattServer();
						}
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        shutdown();
                        break;
                }
            }
        }
    };

	private boolean hasConnectPermission() {
		final int r;
		// API 30 and below check the legacy BLUETOOTH permission; from API 31 the runtime
		// BLUETOOTH_CONNECT permission applies.
		if (Build.VERSION.SDK_INT <= 30) {
			r = ContextCompat.checkSelfPermission(NotificationService.this, Manifest.permission.BLUETOOTH);
		} else {
			r = ContextCompat.checkSelfPermission(NotificationService.this, Manifest.permission.BLUETOOTH_CONNECT);
		}

		if (r == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		Logger.warn(LOG_TAG, "Error, BLUETOOTH_CONNECT or BLUETOOTH permission is DENIED");
		return false;
	}

	boolean isConnectPermissionMissing() {
		return !hasConnectPermission();
	}

	private boolean isAddressStored(String deviceAddress) {
		return BluetoothDeviceStorage.getInstance(this).hasDevice(deviceAddress);
	}

	boolean isDeviceStored(BluetoothDevice infoBluetooth) {
		return isAddressStored(infoBluetooth.getAddress());
	}

	/**
	 * Reads the secure setting that lists enabled listener components and checks it for this
	 * package name as a substring. A null setting counts as disabled.
	 */
	public static Boolean isNotificationListenerEnabled(Context context) {
		String pkgName = context.getPackageName();
		String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
		Boolean result;
		result  = flat != null && flat.contains(pkgName);
		if (!result)
			Logger.warn(LOG_TAG, "NotificationListener is not active");

		return result;
	}

	/**
	 * Runs on the handler thread and keeps connectedDevices in step with server connections,
	 * broadcasting the matching result. The keep-alive chain is removed first and reposted only
	 * when a device remains, so at most one chain runs.
	 */
	private void onSubscriptionChanged(boolean hasSubscribed, BluetoothDevice device) {
		if (hasSubscribed) {
			connectedDevices.add(device);

			Logger.debug(LOG_TAG, "Response sent: ACTION_GATT_SUCCESS_CONNECTED (" + device.getAddress() + ")");
			Intent intent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_SUCCESS_CONNECTED");
			intent.putExtra("EXTRA_DATA", device);
			sendBroadcast(intent);
		} else {
			connectedDevices.remove(device);

			Logger.debug(LOG_TAG, "Response sent: ACTION_GATT_DISCONNECT_RESULT (" + device.getAddress() + ")");
			Intent intent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT_RESULT");
			intent.putExtra("EXTRA_DATA", device);
			sendBroadcast(intent);
		}

		handler.removeCallbacks(keepAliveRunnable);
		if (connectedDevices.isEmpty() == false) {
			handler.post(keepAliveRunnable);
		}
	}

	/*package*/ void sendInitResult(int state) {
		// Broadcasts the outcome code chosen by the caller as an int extra under EXTRA_DATA.
		Logger.debug(LOG_TAG, "Response sent ACTION_GATT_INIT_RESULT (" + state + ")");

		Intent actionIntent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_INIT_RESULT");
		actionIntent.putExtra("EXTRA_DATA", state);
		sendBroadcast(actionIntent);
	}

	/*package*/ void postSubscriptionChanged(BluetoothDevice device, boolean hasSubscribed) {
		// Defers the change to the handler so connectedDevices is only modified on that thread.
		handler.post(() -> onSubscriptionChanged(hasSubscribed, device));
	}

	private BluetoothDevice getStoredDevice(String deviceAddress) {
		return BluetoothDeviceStorage.getInstance(this).getDevice(deviceAddress);
	}

	/**
	 * Derives the uid used both as the cache key and as the uid sent to devices. The two must
	 * agree for attribute requests to find the cached notification. From Android Q the key is
	 * hashed; earlier versions use the post time.
	 */
	private int getNotificationId(StatusBarNotification notification) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
				getNotificationIdFromKey(notification) : getNotificationIdFromPostTime(notification);
	}

	private int getNotificationIdFromKey(StatusBarNotification notification) {
		// Absolute value of the key string's hash. Equal keys always give the same id, so a
		// re-post of the same notification maps to the same cache slot and is reported as UPDATED.
		return Math.abs(notification.getKey().hashCode());
	}

	private int getNotificationIdFromPostTime(StatusBarNotification notification) {
		// Longs.toByteArray is big-endian, so the int read at offset 4 is the low 32 bits of the
		// post time. For example, a post time of 4294967301 (2^32 + 5) gives id 5.
		return Math.abs(ByteBuffer.wrap(Longs.toByteArray(notification.getPostTime())).getInt(4));
	}

	public void restartBackgroundScan() {
		// Stopping first keeps a second scan from being started with the same callback.
		stopBackgroundScan();
		startBackgroundScan();
	}

	void storeDevice(BluetoothDevice device) {
		// Subscribe current BluetoothDevice to local storage.
		BluetoothDeviceStorage.getInstance(this).addDevice(device);
	}

	/**
	 * The broadcast carries three flags: whether the device is stored, whether it is connected,
	 * and a flag that callers set when the device is not stored or was just forgotten.
	 */
	void sendSubscribeState(boolean subscribed, boolean connected, boolean disconnected) {
		Logger.debug(LOG_TAG, "Response sent: ACTION_GATT_IF_DEVICE_SUBSCRIBE (IsSubscribed: " +
				subscribed + ", IsConnected: " + connected + ", IsDisconnectedByUser: " + disconnected);
		Intent intent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_IF_DEVICE_SUBSCRIBE");
		intent.putExtra("EXTRA_DATA", subscribed);
		intent.putExtra("EXTRA_DATA_CONNECTION", connected);
		intent.putExtra("EXTRA_IF_USER_DISCONNECTED", disconnected);
		sendBroadcast(intent);
	}

	/**
	 * A null address reports all three flags false. Otherwise, subscription comes from storage and
	 * connection from the server-side connectedDevices set, and the user-disconnect flag is the
	 * opposite of subscription.
	 */
	void checkSubscriptionState(String deviceAddress) {
		Logger.debug(LOG_TAG, "Checking subscription state on device " + deviceAddress);
		if (deviceAddress == null) {
			Logger.debug(LOG_TAG, "Response sent: ACTION_GATT_IF_DEVICE_SUBSCRIBE (null)");
			sendSubscribeState(false, false, false);
			return;
		}


		boolean isSubscribed = isAddressStored(deviceAddress);
		BluetoothDevice device = getStoredDevice(deviceAddress);
		boolean isConnected = device != null ? isDeviceConnected(device) : false;
		sendSubscribeState(isSubscribed, isConnected, !isSubscribed);
	}

	/**
	 * Receives GATT commands sent by the app and dispatches them to the service.
	 */
	class GattCommandReceiver extends BroadcastReceiver {
		/**
		 * Guards unregister, so calling it twice, or before register, never passes an unregistered
		 * receiver to unregisterReceiver.
		 */
		private boolean registered;

		public Intent register(Context context, IntentFilter filter) {
			Logger.info(LOG_TAG, "register");
			registered = true;
			// Registered as not exported, so only broadcasts from this app reach the command
			// switch.
			return ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			Logger.info(LOG_TAG, "Request received: " + intentAction);
			if (intentAction == null) {
				return;
			}
			// Every action handled here must also be added to the filter in
			// registerCommandReceiver, or it never arrives.
			switch (intentAction) {
				// Initialize the GATT server unless advertising has already started.
				case "com.jalvazo.bluetooth.le.ACTION_GATT_INIT":
					if (advertiseState == AdvertiseState.STARTED) {
						sendInitResult(2);
					} else {
						initGattServer();
					}
					break;

					// Store the device and connect to it.
				case "com.jalvazo.bluetooth.le.ACTION_GATT_RECONNECT":
				case "com.jalvazo.bluetooth.le.ACTION_GATT_CONNECT":
					stopBackgroundScan();
					// If the server is not advertising yet, the device is stored and the server is
					// initialized. When advertising starts, connectToStoredDevices connects to it
					// along with the other stored devices.
					if (advertiseState == AdvertiseState.STARTED) {
						BluetoothDevice device = intent.getParcelableExtra("EXTRA_DATA");
						storeDevice(device);
						connect(device);
					} else {
						storeDevice(intent.getParcelableExtra("EXTRA_DATA"));
						initGattServer();
					}
					break;

					// Report the current advertising state.
				case "com.jalvazo.bluetooth.le.ACTION_GATT_STATE":
					Logger.debug(LOG_TAG, "Response sent: ACTION_GATT_STATE_RESULT (" + advertiseState.name() + ")");
					Intent actionIntent = new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_STATE_RESULT");
					// The enum itself goes into the extra as a Serializable value, not as its
					// name.
					actionIntent.putExtra("EXTRA_DATA", advertiseState);
					sendBroadcast(actionIntent);
					break;

					// Disconnect from the device with the given address and forget it.
					case "com.jalvazo.bluetooth.le.ACTION_SERVICE_DISCONNECT_DEVICE": {
						// The address string is resolved through the default adapter, and the
						// device is disconnected and removed from storage.
						String address = intent.getStringExtra("EXTRA_DATA");
						BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
						disconnectDevice(device, true);
						break;
					}

						// Disconnect all devices and shut down the GATT server.
						case "com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT":
							shutdown();
							break;

							// Stop this service.
							case "com.jalvazo.bluetooth.le.ACTION_SERVICE_STOP":
								context.stopService(new Intent(context, NotificationService.class));
								break;

								// Disconnect from a stored device and forget it.
								case "com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT_DEVICE":
									stopBackgroundScan();
									// A null extra leaves the command unanswered. A device missing
									// from storage is reported as unsubscribed, not connected and
									// disconnected by the user.
									DeviceInfoBluetooth infoBluetooth = intent.getParcelableExtra("EXTRA_DATA");
									if (infoBluetooth != null) {
										BluetoothDeviceStorage ds = BluetoothDeviceStorage.getInstance(getApplicationContext());
										BluetoothDevice device = ds.getDevice(infoBluetooth.getAddress());
										if (device != null) {
											disconnectDevice(device, true);
										} else {
											sendSubscribeState(false, false, true);
										}
									}
									break;

									// Send response with device subscribe state
									case "com.jalvazo.bluetooth.le.ACTION_SERVICE_GET_SUBSCRIBE_DEVICE":
										checkSubscriptionState(intent.getStringExtra("EXTRA_DATA"));
										break;
			}
		}

		public boolean unregister(Context context) {
			Logger.info(LOG_TAG, "unregister");
			if (registered) {
				context.unregisterReceiver(this);
				registered = false;
			}
			return false;
		}
	}

	/**
	 * Filter for the receiving side of the broadcast protocol: the result actions this service
	 * sends back.
	 */
	public static IntentFilter createResultIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_INIT_RESULT");
		intentFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_CONNECT_RESULT");
		intentFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT_RESULT");
		intentFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_STATE_RESULT");
		intentFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_CHANGE_STATE");
		intentFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_SUCCESS_CONNECTED");
		intentFilter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_IF_DEVICE_SUBSCRIBE");
		return intentFilter;
	}

	private boolean isAdvertisePermissionMissing() {
		final int r;
		// Checks BLUETOOTH_ADMIN up to API 30 and BLUETOOTH_ADVERTISE from API 31.
		r = ContextCompat.checkSelfPermission(NotificationService.this, Build.VERSION.SDK_INT <= 30 ? Manifest.permission.BLUETOOTH_ADMIN : Manifest.permission.BLUETOOTH_ADVERTISE);
		if (r == PackageManager.PERMISSION_DENIED) {
			Logger.warn(LOG_TAG, "Error, BLUETOOTH_ADVERTISE or BLUETOOTH permission is DENIED");
			return true;
		}
		return false;
	}

	/**
	 * Sends the requested notification attributes to the device over the Data Source characteristic.
	 */
	boolean sendNotificationAttributes(BluetoothDevice device, byte[] value) {
		// Requires a live gattServer with SERVICE_UUID registered. It is called from the server
		// write callback, which only fires while that server exists.
		BluetoothGattCharacteristic characteristic = gattServer.getService(GattUtils.SERVICE_UUID).getCharacteristic(GattUtils.CHARACTERISTIC_DATA_SOURCE);
		byte[] attributes = buildAttributesResponse(value);
		// A null encoding makes the method return false without notifying, so the tracker entry
		// stays pending.
		if (attributes == null) {
			return false;
		}

		characteristic.setValue(attributes);

		boolean attrNotify = false;
		try {
			// Passing false for confirm sends a notification rather than an indication; true means
			// only that the send was started.
			attrNotify = gattServer.notifyCharacteristicChanged(device, characteristic, false);
		} catch (SecurityException ex) {
			Logger.error(LOG_TAG, "Error invoking notifyCharacteristicChanged", ex);
		}
        Logger.debug(LOG_TAG, "Attributes Notifications = " + attrNotify);
		Logger.debug(LOG_TAG, "Count connected device: " + connectedDevices.size());

		return attrNotify;
	}

    /**
     * Sets the time offset reported by the client.
     */
    void setTimeOffset(int offset) {
        // Synchronized on its own lock so that the value written from the server callback is
        // published whole to later readers.
        synchronized (timeOffsetLock) {
            timeOffset = offset;
        }
    }

	/**
	 * Builds a Notification Source payload for one notification: index 0 of a category count of 1,
	 * with the category from getCategoryId and the same uid as the cache key.
	 */
	private byte[] buildNotificationMessage(StatusBarNotification notification, NotificationMessage.NotificationEvent notificationEvent) {
		int categoryId = getCategoryId(notification);
		NotificationMessage message = new NotificationMessage.NotificationMessageBuilder()
				.setEvent(notificationEvent)
				.setNotificationIndex(0)
				.setCategoryId(categoryId)
				.setCategoryCount(1)
				.setNotificationUid(getNotificationId(notification))
                .build();
        return message.toByteArray();
	}

	private void removeStoredDevice(BluetoothDevice device) {
		// Unsubscribe the requested BluetoothDevice
		BluetoothDeviceStorage.getInstance(this).removeDevice(device.getAddress());
	}

	/**
	 * Sends the event payload to every server-connected device in turn. The returned flag is the
	 * result for the last device tried, and false when no device is connected or the server is
	 * gone.
	 */
	private boolean sendNotificationMessage(StatusBarNotification activeNotification, NotificationMessage.NotificationEvent notificationEvent) {
		Logger.debug(LOG_TAG, "Sending " + notificationEvent.name() + " message");
		if (connectedDevices.isEmpty()) {
			Logger.warn(LOG_TAG, "Can't send message, no connected devices found.");
			return false;
		}
		Logger.debug(LOG_TAG, "We have " + connectedDevices.size() + " connected device(s)");

		boolean attrNotify = false;
		// The payload is rebuilt for each device and set on the shared characteristic just before
		// each notify.
		for(BluetoothDevice device : (Set<BluetoothDevice>) connectedDevices) {
			if (gattServer != null) {
				BluetoothGattCharacteristic characteristic = gattServer.getService(GattUtils.SERVICE_UUID).getCharacteristic(GattUtils.CHARACTERISTIC_NOTIFICATION_SOURCE);
				if (characteristic != null && activeNotification != null) {
					byte[] value = buildNotificationMessage(activeNotification, notificationEvent);
					characteristic.setValue(value);
					try {
						attrNotify = gattServer.notifyCharacteristicChanged(device, characteristic, false);
					} catch (SecurityException e) {
						Logger.error(LOG_TAG, "Unable to invoke notifyCharacteristicChanged", e);
						attrNotify = false;
					}
					if (!attrNotify) {
						Logger.debug(LOG_TAG, "Message was not sent to " + device.getAddress());
					} else {
						Logger.debug(LOG_TAG, "Message sent successfully to " + device.getAddress());
					}
				}
			} else {
				Logger.debug(LOG_TAG, "GATT server is not available");
			}
		}

        return attrNotify;
	}

	private int getCategoryId(StatusBarNotification sbn) {
		// A null category becomes an empty string and falls through to 0, as does any category not
		// listed.
		String category = Objects.requireNonNullElse(sbn.getNotification().category, "");
		switch (category) {
			case "call":
			case "CATEGORY_CALL":
			case "1":
				return 1;

			case "missed_call":
			case "2":
				return 2;

			case "event":
			case "reminder":
				return 5;

			case "email":
				return 6;

			case "workout":
				return 8;

			case "social":
			case "CATEGORY_SOCIAL":
				return 4;
		}
		return 0;
	}

	private String formatPostTime(long j) {
		// Formats in the default time zone with US digits. The pattern gives 15 characters for a
		// four-digit year: year, month and day, a literal T, then hour, minute and second.
		return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(j);
	}

	private byte[] buildAttributesResponse(byte[] value) {
		// Parses the device's Control Point request and fills each requested attribute in place
		// from the cached notification. It then encodes the reply with the request's own type and
		// uid.
		NotificationDataParser parser = new NotificationDataParser(value);
		List<NotificationAttribute> attributes = parser.getAttributes();
		int notificationId = parser.getNotificationUid();
		StatusBarNotification activeNotification;
        Logger.info(LOG_TAG, "Looking cache for notification id " + notificationId);
		synchronized (notificationCache) {
			activeNotification = (StatusBarNotification) notificationCache.get(notificationId, null);
		}
        // A cache miss, for example after the 60 s expiry, still produces a reply. Every attribute
        // in it is empty except the subtitle and the message size.
        if (activeNotification == null) {
            Logger.info(LOG_TAG, "Sorry, no " + notificationId + " notification is found in cache");
        } else {
            Logger.info(LOG_TAG, "Success, notification " + notificationId + " is found in cache");
        }

		for (int i = 0; i < attributes.size(); i++) {
			NotificationAttribute attribute = attributes.get(i);
            NotificationAttribute rsp = fillAttribute(activeNotification, attribute);
            attributes.set(i, rsp);
		}

		return new NotificationAttributesEncoder.EncoderBuilder().setType(parser.getType())
				.setUid(parser.getNotificationUid())
				.setAttributes(attributes)
				.build()
				.encode();
	}

	private NotificationAttribute fillAttribute(StatusBarNotification activeNotification, NotificationAttribute attribute) {
		// Attribute ids 0 to 5 get values; any other id gets an empty value. Lengths are byte
		// counts from String.getBytes in the platform charset, cast to short.
		switch (attribute.getId()) {
			// App Identifier
			case 0:
				if (activeNotification != null) {
					attribute.setValue(activeNotification.getPackageName());
					attribute.setLength((short) activeNotification.getPackageName().getBytes().length);
				} else {
					attribute.setValue("");
					attribute.setLength((short) 0);
				}
				break;
			// Title
			case 1:
                if (activeNotification != null) {
                    String title = activeNotification.getNotification().extras.getCharSequence("android.title", "").toString();
                    attribute.setValue(title);
                    attribute.setLength((short) title.getBytes().length);
                } else {
					attribute.setValue("");
					attribute.setLength((short) 0);
                }
				break;
			// Subtitle
			case 2:
				// The subtitle is always a single space of length 1, whether or not the
				// notification is cached.
				attribute.setValue(" ");
				attribute.setLength((short) " ".getBytes().length);
				break;
			// Message
			case 3:
				String text = "";
				if (activeNotification != null) {
					try {
						text = activeNotification.getNotification().extras.getCharSequence("android.text", "").toString();
					} catch (NullPointerException e) {
						Logger.warn(LOG_TAG, e.getMessage());
					}
				}
				attribute.setValue(text);
				attribute.setLength((short) text.getBytes().length);
				break;
			// Message Size
			case 4:
				// The text variable declared under case 3 is reused here. The value is the byte
				// length written as decimal text: "Hello" gives value "5" with length 1, and a
				// 120-byte text gives "120" with length 3.
				text = "";
				if (activeNotification != null) {
					try {
						text = activeNotification.getNotification().extras.getCharSequence("android.text", "").toString();
					} catch (NullPointerException e) {
						String TAG = LOG_TAG;
						Logger.warn(TAG, e.getMessage());
					}
				}
				attribute.setValue(String.valueOf(text.getBytes().length));
				attribute.setLength((short) String.valueOf(text.getBytes().length).getBytes().length);
				break;
			// Date
			case 5:
				if (activeNotification != null) {
					// The post time is formatted by formatPostTime, so the length is 15 for
					// four-digit years.
					String notTime = formatPostTime(activeNotification.getPostTime());
					attribute.setValue(notTime);
					attribute.setLength((short) notTime.getBytes().length);
				} else {
					attribute.setValue("");
					attribute.setLength((short) 0);
				}
				break;
			default:
				attribute.setValue("");
				attribute.setLength((short) "".getBytes().length);
				break;
        }
		return attribute;
	}

	/**
	 * Cancel a BLE connection.
	 * @param gatt - the instance of BluetoothGatt
	 */
	private void cancelConnection(BluetoothGatt gatt) {
		// The map entry is removed first, so openConnection and disconnectDevice no longer see
		// this connection. close runs 100 ms after disconnect. Without the permission, only the
		// map entry is removed.
		String TAG = NotificationService.LOG_TAG;
		Logger.debug(TAG, "Cancelling GATT connection attempt with " + gatt.getDevice().getAddress());
		gattConnections.remove(gatt.getDevice().getAddress());
		if (hasConnectPermission()) {
			gatt.disconnect();
			handler.postDelayed(gatt::close, 100);
		} else {
			Logger.warn(LOG_TAG, "Can't GATT disconnect, missing BLUETOOTH_CONNECT or BLUETOOTH permission. ");
		}
	}

	// Remove old notifications
	private void removeExpiredNotifications() {
		// Keys are collected first and removed afterwards, because removing while walking by index
		// would shift later entries. Entries older than 60000 ms are dropped: a notification
		// posted 61 s ago goes, while one posted 59 s ago stays.
		ArrayList removeIds = new ArrayList();
		long postTime = System.currentTimeMillis();
		synchronized (notificationCache) {
			for (int i = 0; i < notificationCache.size(); i++) {
				StatusBarNotification statusBarNotification = (StatusBarNotification) notificationCache.valueAt(i);
				if (statusBarNotification != null && statusBarNotification.getPostTime() + 60000 < postTime) {
					removeIds.add(notificationCache.keyAt(i));
				}
			}
			Iterator it = removeIds.iterator();
			while (it.hasNext()) {
				Integer num = (Integer) it.next();
				notificationCache.remove(num);
				Logger.info(LOG_TAG, "Removed notification " + num + " from cache.");
			}
		}
	}

	/**
	 * These are states of a BLE connection. Usually is:
	 *    STATE_DISCONNECTED -> STATE_CONNECTING -> STATE_CONNECTED -> STATE_DISCONNECTING -> ...
     */
	String connectionStateToString(int newState) {
		// 0 maps to disconnected and 2 to connected. Any other value, including connecting, shows
		// as UNKNOWN.
		return newState != 0 ? (newState != 2 ? "UNKNOWN" : "STATE_CONNECTED") : "STATE_DISCONNECTED";
	}

	/**
	 * Disconnects all stored devices and shuts down the GATT server.
	 */
	void shutdown() {
		// Teardown runs only when storage holds devices. Each stored device is disconnected
		// without being forgotten, then the connected set, the client connections and the server
		// are cleared. With empty storage, only the scan is stopped.
		Logger.info(LOG_TAG, "Shutting down");
		stopBackgroundScan();
		HashMap devices = getStoredDevices();
		if (devices != null && !devices.isEmpty()) {
			for (Map.Entry entry : (Set<Map.Entry>) devices.entrySet()) {
				disconnectDevice((BluetoothDevice) entry.getValue(), false);
			}
			connectedDevices.clear();
			closeGattConnections();
			shutdownGattServer();
		}
	}

	/**
	 * Connect to all known devices
	 */
	void connectToStoredDevices() {
		String r = LOG_TAG;
		// Opens a direct connection to each stored device, then starts the background scan so
		// devices out of range now are picked up later.
		Logger.info(r, "Connecting to devices");
		HashMap<String, BluetoothDevice> devices = getStoredDevices();
		if (!devices.isEmpty()) {
			for (HashMap.Entry<String, BluetoothDevice> entry : devices.entrySet()) {
				connect(entry.getValue());
			}
			startBackgroundScan();
		} else {
			Logger.info(r, "Skipped as no devices found.");
		}
	}

    private HashMap getStoredDevices() {
        return BluetoothDeviceStorage.getInstance(this).getDevices();
    }

	void connect(BluetoothDevice device) {
		// Always a direct attempt: false is passed as autoConnect.
		openConnection(device, false);
	}

	/**
	 * Opens a GATT connection to the device, cancelling a pending one first.
	 */
	void openConnection(BluetoothDevice device, Boolean connect) {
		// The connect flag is passed to connectGatt as autoConnect. Any existing entry for the
		// address is cancelled before a new connection is made, so one connection per address is
		// kept.
		if (device == null) {
			Logger.info(LOG_TAG, "Connection skipped - infoBluetooth is null");
			return;
		}
		try {
            BluetoothGatt existingConnection = (BluetoothGatt) gattConnections.get(device.getAddress());
            if (existingConnection != null) {
                cancelConnection(existingConnection);
            }
            Logger.debug(LOG_TAG, "Connecting to " + device.getAddress());
            BluetoothGatt gatt = connectGatt(device, connect);
            if (gatt == null) {
                Logger.warn(LOG_TAG, "Error, unable to get BluetoothGatt object");
                return;
            }
			try {
				int bondState = gatt.getDevice().getBondState();
				if (bondState == 10) {
					gatt.getDevice().createBond();
				}
			} catch (SecurityException e) {
				Logger.error(LOG_TAG, "Unable to get BOND state. Missing permission", e);
			}
            // The entry is stored before connect() is called, so a later cancel or disconnect can
            // find it even if the connect call fails.
            gattConnections.put(device.getAddress(), gatt);
            boolean connectResult = gatt.connect();
            if (!connectResult) {
                Logger.warn(LOG_TAG, "Connection attempt to " + device.getAddress() + " failed.");
            }
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.warn(LOG_TAG, e.getMessage());
		} catch (SecurityException exc) {
            exc.printStackTrace();
            Logger.warn(LOG_TAG, exc.getMessage());
        }
	}

	/**
	 * Disconnects from the device, optionally removing it from storage.
	 */
	void disconnectDevice(BluetoothDevice device, boolean forget) {
		// Forgetting removes the device from storage first, so the final broadcast reports it as
		// unsubscribed. Only connected or connecting client connections are acted on. In the
		// connected case, closing and map removal are left to the client callback's disconnect
		// handling.
		String str = LOG_TAG;
		Logger.info(str, "Disconnecting from device " + device.getAddress());
		if (forget) {
			removeStoredDevice(device);
		}
		BluetoothGatt gatt = (BluetoothGatt) gattConnections.get(device.getAddress());
		if (gatt != null) {
			int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
			if (connectionState == BluetoothProfile.STATE_CONNECTED) {
				Logger.debug(str, "Device " + device.getAddress() + " is connected - disconnecting");
				gatt.disconnect();
			} else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
				Logger.debug(str, "Still connecting to  " + device.getAddress() + ". Trying to cancel...");
				cancelConnection(gatt);
			} else {
				Logger.debug(str, "Device " + device.getAddress() + "is disconnected or being disconnected. Do nothing  ");
			}
		}
		Logger.debug(str, "Device is already disconnected.");
		// Always reports the device as not connected, whatever state it was in; the last flag
		// repeats forget.
		sendSubscribeState(isDeviceStored(device), false, forget);
	}

	private BluetoothGatt connectGatt(BluetoothDevice device, boolean connect) {
		BluetoothGatt bluetoothGatt;
		// From API 23 the four-argument connectGatt is called directly; older versions look up the
		// same signature by reflection.
		if (Build.VERSION.SDK_INT >= 23) {
			bluetoothGatt = connectGattDirect(device, connect);
		} else {
			bluetoothGatt = connectGattReflective(device, connect);
		}
		return bluetoothGatt;
	}

	private BluetoothGatt connectGattDirect(BluetoothDevice device, boolean connect) {
		try {
			return device.connectGatt(getApplicationContext(), connect, gattCallback, 2);
		} catch (SecurityException e) {
			Logger.error(LOG_TAG, "Connect GATT error", e);
			return null;
		}
	}

	private BluetoothGatt connectGattReflective(BluetoothDevice device, boolean connect) {
		try {
			// Any reflection failure returns null, which openConnection logs before giving up on
			// that attempt.
			Method method = device.getClass().getMethod("connectGatt", new Class[]{Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE});
			return (BluetoothGatt) method.invoke(device, new Object[]{getApplicationContext(), connect, gattCallback, 2});
		} catch (NoSuchMethodException e) {
			Logger.error(LOG_TAG, "Connect GATT error", e);
			return null;
		} catch (IllegalAccessException e) {
			Logger.error(LOG_TAG, "Connect GATT error", e);
			return null;
		} catch (InvocationTargetException e) {
			Logger.error(LOG_TAG, "Connect GATT error", e);
			return null;
		}
	}

	@Override
	public void onCreate() {
		// The scanner is created first because the receivers and initGattServer can start or stop
		// scans. The server is opened right away only when devices are stored; otherwise it waits
		// for an init or connect command.
		super.onCreate();

        scanner = BluetoothLeScannerCompat.getScanner();

		registerCommandReceiver();

		registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		// Initialize the Bluetooth GATT Server right away if devices are stored.
		if (!this.getStoredDevices().isEmpty()) {
			initGattServer();
		}

        Logger.info(LOG_TAG, "Notification service Created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Teardown order: stop the scan, close client connections, stop advertising and close the
		// server, then unregister receivers so no later broadcast reaches a destroyed service.
		stopBackgroundScan();
		closeGattConnections();

		// Shut down the GATT server
		shutdownGattServer();

		commandReceiver.unregister(this);
		unregisterReceiver(bluetoothStateReceiver);
		unregisterReceiver(bondStateReceiver);

		Logger.info(LOG_TAG, "Notification service destroyed");
	}

	private void closeGattConnections() {
		// Closes every client connection and then empties the map. A permission failure on one
		// close is logged and the loop continues.
		for (BluetoothGatt gatt : (Collection<BluetoothGatt>) gattConnections.values()) {
			try {
				gatt.close();
			} catch (SecurityException e) {
				Logger.warn(LOG_TAG, "Error closing gatt for " + gatt.getDevice().getAddress());
			}
		}
		gattConnections.clear();
	}

    private void shutdownGattServer() {
		String str = LOG_TAG;
		Logger.debug(str, "Shutting down GATT server");

		// The keep-alive chain is removed even when no server exists.
		handler.removeCallbacks(keepAliveRunnable);
		if (gattServer == null) {
			Logger.warn(str, "Impossible to shutdown GATT server. mGattServer is null");
			return;
		}

		try {
			if (advertiser != null) {
				advertiser.stopAdvertising(advertiseCallback);
			}
		} catch (SecurityException e) {
			Logger.error(LOG_TAG, "Error stopping advertising.", e);
		}
		advertiseState = AdvertiseState.STOPPED;

		try {
			if (gattService != null) {
				if (gattServer.removeService(gattService)) {
					Logger.debug(str, "Service " + gattService.getUuid() + " removed");
				} else {
					Logger.debug(str, "Failed to remove service " + gattService.getUuid());
				}
			}
			gattServer.close();
			Logger.info(str, "GATT server closed.");
		} catch (SecurityException e) {
			Logger.error(LOG_TAG, "Error closing GATT server.", e);
		} finally {
			// Both fields are nulled whatever happened above, so the next initGattServer opens a
			// fresh server and the STATE_ON handler sees null.
			gattService = null;
			gattServer = null;
		}
    }

	public void startBackgroundScan() {
		// Builds one address filter per stored device; with no stored devices, no scan is started.
		HashMap devices = getStoredDevices();
		if (devices.size() > 0) {
			List filters = new ArrayList<>();
			for (BluetoothDevice device : (Collection<BluetoothDevice>) devices.values()) {
				filters.add(new ScanFilter.Builder().setDeviceAddress(device.getAddress()).build());
			}
			// Results reach scanCallback in batches every 60000 ms.
			ScanSettings settings = new ScanSettings.Builder().setLegacy(false).setScanMode(0).setReportDelay(60000L).build();
			Logger.debug(LOG_TAG, "Started background scanning for " + devices.size() + " devices");
			try {
				scanner.startScan(filters, settings, scanCallback);
			} catch (IllegalStateException | IllegalArgumentException e) {
				Logger.warn(LOG_TAG, "Scan not started because of error: " + e.getMessage());
			}
			return;
		}
		Logger.debug(LOG_TAG, "Not starting background scanning as no devices to monitor");
	}

	public void stopBackgroundScan() {
        Logger.debug(LOG_TAG, "Stopping background scanner");
        scanner.stopScan(scanCallback);
	}

	private void startAdvertising() {
		// Needs the advertiser obtained in initGattServer and the advertise permission. The
		// outcome arrives in advertiseCallback, which then connects to the stored devices.
		if (advertiser == null) {
			Logger.warn(LOG_TAG, "Advertising not started. BluetoothLeAdvertiser is null");
			return;
		}

		// Skip advertising without the advertise permission
		if (isAdvertisePermissionMissing()) {
			return;
		}

        // Connectable with no timeout, so advertising continues until shutdownGattServer stops it.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();

        // Only the service UUID is advertised, which is what devices use to find the notification
        // service.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(GattUtils.SERVICE_UUID))
                .build();

		try {
            Logger.info(LOG_TAG, "Advertising is starting...");
			advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
		} catch (SecurityException e) {
			Logger.error(LOG_TAG, "Unable to start advertising", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(LOG_TAG, "Notification service started");

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Check access and initialize GATT server with advertisement.
	 */
	void initGattServer() {
		// If a server with the service already exists, only advertising is restarted. Otherwise,
		// the adapter must be enabled and support BLE and multiple advertisement before a server
		// is opened, the service is added and advertising starts. Any failed check returns without
		// broadcasting an init result.
		Logger.debug(LOG_TAG, "Initializing GATT Server");

		if (!isConnectPermissionMissing()) {
			// An existing server that already holds the notification service is reused;
			// advertising is restarted without rebuilding the service.
			if (gattServer != null && gattServer.getServices() != null) {
				for (BluetoothGattService service : gattServer.getServices()) {
					if (service.getUuid() == GattUtils.SERVICE_UUID) {
						String TAG = LOG_TAG;
						Logger.debug(TAG, "Found Bluetooth GATT Service " + GattUtils.SERVICE_UUID);
						Logger.debug(TAG, "Current advertise state is " + advertiseState.name());
						startAdvertising();
						return;
					}
				}
			}
		} else {
			return;
		}

        // This is the only place bluetoothManager is set, so scanCallback and disconnectDevice
        // depend on initGattServer having run at least once.
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				Logger.debug(LOG_TAG, "Bluetooth adapter is disabled or permissions are missing.");
				return;
			}
			if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Logger.warn(LOG_TAG, "Device doesn't not have system feature BLUETOOTH_LE");
                return;
            }
            // Ensures Bluetooth advertising is supported on this device.
            if (!adapter.isMultipleAdvertisementSupported()) {
                Logger.warn(LOG_TAG, "Device does not support Multiple Advertising");
                return;
            }
            // Get a Bluetooth LE Advertiser object for use later.
            advertiser = adapter.getBluetoothLeAdvertiser();

			try {
				gattServer = bluetoothManager.openGattServer(this, gattServerCallback);
			} catch (SecurityException se) {
				Logger.error(LOG_TAG, "Error opening GATT server. Missing permission", se);
				gattServer = null;
			}
            if (gattServer == null) {
                Logger.warn(LOG_TAG, "Failed to init GattServer");
                return;
            }
        } else {
            Logger.warn(LOG_TAG, "Can't access Bluetooth Manager.");
        }

        gattService = new BluetoothGattService(GattUtils.SERVICE_UUID, 0);

        // Notification Source and Data Source are readable only. The Control Point is readable and
        // writable, and devices send their attribute requests there.
        BluetoothGattCharacteristic characteristic_ns = new BluetoothGattCharacteristic(GattUtils.CHARACTERISTIC_NOTIFICATION_SOURCE, 18, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic characteristic_cp = new BluetoothGattCharacteristic(GattUtils.CHARACTERISTIC_CONTROL_POINT, 10, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic characteristic_ds = new BluetoothGattCharacteristic(GattUtils.CHARACTERISTIC_DATA_SOURCE, 18, BluetoothGattCharacteristic.PERMISSION_READ);

        if (gattService.getCharacteristic(characteristic_ns.getUuid()) == null) {
            if (!gattService.addCharacteristic(characteristic_ns)) {
                Logger.warn(LOG_TAG, "Characteristic " + characteristic_ns.getUuid() + " was not added to service");
            }
            Logger.info(LOG_TAG, "BLE: Added Notification Source characteristics");
        } else {
            Logger.debug(LOG_TAG, "BLE: Service already contains Notification Source characteristics");
        }

        if (gattService.getCharacteristic(characteristic_cp.getUuid()) == null) {
            if (!gattService.addCharacteristic(characteristic_cp)) {
                Logger.warn(LOG_TAG, "Characteristic " + characteristic_cp.getUuid() + " was not added to service");
            }
            Logger.info(LOG_TAG, "BLE: Added Control Point characteristics");
        } else {
            Logger.debug(LOG_TAG, "BLE: Service already contains Control Point characteristics");
        }

        if (gattService.getCharacteristic(characteristic_ds.getUuid()) == null) {
            if (!gattService.addCharacteristic(characteristic_ds)) {
                Logger.warn(LOG_TAG, "Characteristic " + characteristic_ds.getUuid() + " was not added to service");
            }
            Logger.info(LOG_TAG, "BLE: Added Data Source characteristics");
        } else {
            Logger.info(LOG_TAG, "BLE: Service already contains Data Source characteristics");
        }

		try {
            // The service must be added before advertising. If adding fails, the method returns
            // without advertising, so no init result is broadcast.
            if (!gattServer.addService(gattService)) {
                Logger.warn(LOG_TAG, "Error adding Notification service to GATT Server");
                return;
            } else {
                Logger.info(LOG_TAG, "Notification Service has been added successfully to the GATT server");
		    }
            startAdvertising();
        } catch (SecurityException e) {
            Logger.warn(LOG_TAG, "Unable to add service " + GattUtils.SERVICE_UUID + ". Not advertising");
			return;
		}
    }

    String gattStatusToString(int status) {
		// Only GATT_SUCCESS is named; any other status is shown with its number.
		return status != BluetoothGatt.GATT_SUCCESS ? "UNKNOWN (" + status + ")" : "GATT_SUCCESS";
    }

    String bondStateToString(int i) {
        // Maps the three bond states by name. The -1 default from bondStateReceiver and any other
        // value give UNKNOWN.
        switch (i) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case 12:
                return "BOND_BONDED";
            default:
                return "UNKNOWN";
        }
    }

    private void registerCommandReceiver() {
        // Must list every action that GattCommandReceiver.onReceive handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_INIT");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_STATE");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_CONNECT");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_DISCONNECT_DEVICE");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_SERVICE_STOP");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_SERVICE_GET_SUBSCRIBE_DEVICE");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_SERVICE_DISCONNECT_DEVICE");
        filter.addAction("com.jalvazo.bluetooth.le.ACTION_GATT_RECONNECT");
		commandReceiver.register(this, filter);
        Logger.debug(getClass().getSimpleName(), "Broadcast filter initialized");
    }

	/**
	 * Checks only server-side connections in connectedDevices, by BluetoothDevice equality; client
	 * connections in gattConnections are not consulted.
	 */
	private boolean isDeviceConnected(BluetoothDevice device) {
		if (!connectedDevices.isEmpty()) {
			for(BluetoothDevice d : (Set<BluetoothDevice>) connectedDevices) {
				if (d.equals(device)) {
					Logger.verbose(LOG_TAG, "Device " + device.getAddress() + " is CONNECTED");
					return true;
				}
			}
		}
		Logger.verbose(LOG_TAG, "Device " + device.getAddress() + " is DISCONNECTED");
		return false;
	}

	/**
	 * A notification has been removed.
	 * @param statusBarNotification - the notification
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification statusBarNotification, RankingMap rankingMap, int reason) {
		String TAG = LOG_TAG;
		Logger.info(TAG, ">>> onNotificationRemoved");
		super.onNotificationRemoved(statusBarNotification, rankingMap, reason);
		// Filtered notifications are skipped on removal as well as on posting.
		if (NotificationUtils.shouldIgnore(statusBarNotification)) {
			Logger.debug(TAG, "Notification is filtered!");
			return;
		}
		StatusBarNotification notification = statusBarNotification;
		// The text and package checks only control a log line.
		String text = notification.getNotification().extras.getCharSequence("android.text", " ").toString();
		if (!TextUtils.isEmpty(notification.getPackageName()) && !text.isEmpty()) {
			Logger.debug(TAG, "Notification posted time: " + statusBarNotification.getPostTime());
		}
		int notificationId = getNotificationId(statusBarNotification);

        // A removal is announced only when no content request is pending; untracked, answered and
        // expired entries all count as fully sent. If metadata went out but the device never
        // requested attributes, no REMOVED message is sent and the cache entry stays until the 60
        // s expiry.
        if (statusTracker.isFullySent(notificationId)) {
            synchronized (notificationCache) {
                notificationCache.remove(notificationId);
                Logger.debug(TAG, "Notification " + notificationId + " removed from cache");
            }
            sendNotificationMessage(statusBarNotification, NotificationMessage.NotificationEvent.NOTIFICATION_REMOVED);
        } else {
            Logger.warn(TAG, "NOTIFICATION_REMOVED message for notification " + notificationId + " is not sent");
        }
    }

	@Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
		String TAG = LOG_TAG;
		Logger.info(TAG, ">>> onNotificationPosted - received system notification >>>");
		if (statusBarNotification == null) {
			Logger.warn(TAG, "Notification is null");
			return;
		}

        // Notification ID
        int notificationId = getNotificationId(statusBarNotification);
        Logger.verbose(TAG,	"Notification ( " + notificationId + ")" + "  content: " + statusBarNotification);

        Logger.info(LOG_TAG, "Notification [Package: " + statusBarNotification.getPackageName() + "\n" +
				" uid: " + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? statusBarNotification.getUid() : "N/A") + "\n" +
                " id: " + statusBarNotification.getId() + "\n" +
                " title: " + statusBarNotification.getNotification().extras.get("android.title") + "\n" +
                " text: " + statusBarNotification.getNotification().extras.get("android.text") + "\n" +
                " ticker: " + statusBarNotification.getNotification().tickerText + "\n" +
                " key: " + statusBarNotification.getKey() + "\n" +
                " isGroup: " + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? statusBarNotification.isGroup() : "N/A") + "\n" +
                " isOngoing: " + statusBarNotification.isOngoing() + "\n" +
                " isClearable: " + statusBarNotification.isClearable() + "\n" +
                " category: " + statusBarNotification.getNotification().category + "\n" +
                " priority: " + statusBarNotification.getNotification().priority + "\n" +
                " group: " + statusBarNotification.getNotification().getGroup() + "\n" +
                " post time: " + statusBarNotification.getPostTime());

        if (NotificationUtils.shouldIgnore(statusBarNotification)) {
            Logger.info(LOG_TAG, "Notification " + notificationId + " is filtered");
            return;
        }

		// Nothing is cached or sent until onListenerConnected sets isListening.
		if (isListening) {
            boolean allowed = true;
            // Throttle repeated updates of the same ongoing Viber notification.
            if (NotificationUtils.isViber(statusBarNotification.getPackageName())) {
                Logger.info(LOG_TAG, "Notification " + notificationId + " is a Viber notification");
                allowed = isNotificationAllowed(statusBarNotification);
            }

			if (allowed) {
                // Both the cache and the tracker drop entries older than 60 s before the new entry
                // is added.
                removeExpiredNotifications();
                statusTracker.removeExpired();
				NotificationMessage.NotificationEvent event;
				// A uid already in the cache means an update of a notification seen within the
				// last minute; otherwise the event is ADDED.
				if (notificationCache.indexOfKey(notificationId) >= 0) {
					event = NotificationMessage.NotificationEvent.NOTIFICATION_UPDATED;
				} else {
					event = NotificationMessage.NotificationEvent.NOTIFICATION_ADDED;
				}
                synchronized (notificationCache) {
                    notificationCache.put(notificationId, statusBarNotification);
                    Logger.info(LOG_TAG, "Notification " + notificationId + " is added to cache");
                }

				// Every allowed notification becomes the reference for the throttle check in
				// isNotificationAllowed.
				lastOngoingNotification = statusBarNotification;
				// The tracker marks the metadata as pending only when the notify to the last
				// device tried succeeded.
				if (sendNotificationMessage(statusBarNotification, event)) {
                    statusTracker.markMetadataSent(notificationId);
				}
			} else {
                Logger.info(LOG_TAG, "Notification " + notificationId + " is ignored");
            }
		}
    }

	/**
	 * @return True, if we allow this notification. False otherwise.
	 */
	private boolean isNotificationAllowed(StatusBarNotification notification) {
        // Blocks an ongoing notification with the same id as the stored reference when the
        // previous check came at most 2 whole seconds earlier. Because of integer division, a 2999
        // ms gap counts as 2 and blocks, while 3000 ms allows it and clears the reference. Every
        // call records the current time.
        boolean allowed = true;

        if (!notification.isOngoing() || lastOngoingNotification == null || notification.getId() != lastOngoingNotification.getId()) {
            allowed = true;
        } else if ((System.currentTimeMillis() - lastNotificationTime) / 1000 <= 2) {
			lastNotificationTime = System.currentTimeMillis();
			allowed = false;
		} else {
			lastOngoingNotification = null;
			allowed = true;
		}
        lastNotificationTime = System.currentTimeMillis();

        return allowed;
    }

	/**
	 * Last notification that passed through onNotificationPosted; isNotificationAllowed clears it
	 * after a gap of at least 3 seconds.
	 */
	private StatusBarNotification lastOngoingNotification;

	@Override
	public void onNotificationRankingUpdate(RankingMap rankingMap) {
		super.onNotificationRankingUpdate(rankingMap);

		String TAG = LOG_TAG;
		Logger.info(TAG, ">>> onNotificationRankingUpdate");
		Logger.info(TAG, "Current filter: " + getCurrentInterruptionFilter());
	}

	/**
	 * When this service is connected to NotificationManager
	 */
	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		String TAG = LOG_TAG;
		Logger.info(TAG, ">> onListenerConnected");
		// Enables onNotificationPosted; notifications posted before this point are not cached.
		isListening = true;
	}

	/**
	 * When service is disconnected from NotificationManager
	 */
	@Override
	public void onListenerDisconnected() {
		super.onListenerDisconnected();
		// Cleared on disconnect, so posts are ignored until the listener connects again.
		isListening = false;
		String TAG = LOG_TAG;
		Logger.info(TAG, ">> onListenerDisconnected");
	}

    /**
     * Tracks the TTL for each notification and whether their metadata and contents
     * are sent successfully to the device. Once the contents of a notification
     * are sent, it's removed from tracking.
     */
    static class NotificationStatusTracker {
		private static final String TAG = "NotificationService$k";

        private final Map statuses;

        public NotificationStatusTracker() {
            this.statuses = Collections.synchronizedMap(new HashMap());
        }

        /**
         * Drops entries whose metadata timestamp is 60000 ms or more in the past, matching the
         * cache expiry.
         */
        public synchronized void removeExpired() {
            long now = System.currentTimeMillis();
            Iterator it = statuses.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry status = (Map.Entry) it.next();
                if (now - ((NotificationSentStatus) status.getValue()).getTimestamp() >= 60000) {
                    Logger.debug(TAG, "Removed expired notification status for notification " + status.getKey());
                    it.remove();
                }
            }
        }

        /**
         * Returns true when no entry exists, so untracked, answered and expired notifications all
         * count as fully sent. An entry created by markMetadataSent reports false.
         */
        public synchronized boolean isFullySent(int i) {
            NotificationSentStatus sent = (NotificationSentStatus) statuses.get(i);
			boolean sentFlag = true;
			if (sent != null) {
				sentFlag = sent.isSent();
			}
            Logger.debug(TAG, "isNotification " + i + " fully sent? " + sentFlag);
            return sentFlag;
        }

        /**
         * Ignores uids with no pending metadata. Otherwise the entry is removed, so a later
         * isFullySent returns true.
         */
        public synchronized void markContentSent(int i) {
            NotificationSentStatus sent = (NotificationSentStatus) statuses.get(i);
            if (sent == null) {
                return;
            }
            sent.setSent(true);
            statuses.remove(i);
            Logger.debug(TAG, "Marked content as sent for notification " + i);
        }

        /**
         * Creates or resets the entry as pending with a fresh timestamp, so a repeated update of
         * the same notification restarts its 60 s window.
         */
        public synchronized void markMetadataSent(int i) {
            NotificationSentStatus sent = (NotificationSentStatus) statuses.get(i);
            if (sent == null) {
                sent = new NotificationSentStatus();
            }
            sent.setSent(false);
            sent.setTimestamp(System.currentTimeMillis());
            statuses.put(i, sent);
            Logger.debug(TAG, "Marked metadata as sent for notification " + i);
        }
    }

    /**
     * Holds the pending flag and the time in milliseconds when the notification's metadata was
     * sent.
     */
    private static class NotificationSentStatus {
        private Boolean sent;
        private long timestamp;

        public NotificationSentStatus() {
            this.sent = false;
        }

        public Boolean isSent() {
            return this.sent;
        }

        public void setSent(Boolean bool) {
            this.sent = bool;
        }

        public void setTimestamp(long j) {
            this.timestamp = j;
        }

        public long getTimestamp() {
            return this.timestamp;
        }
    }
}
