/*
 * Seek-bar popup for a device's audio volume that closes itself after 4 seconds without
 * interaction. The bar works in tenths of the volume scale. setVolume stores the value in the
 * DeviceInfoAudio and shows volume/10, while user drags report progress*10 to the
 * OnVolumeChangeListener. A user change or a call to setVolume restarts the dismiss timer,
 * touching the bar cancels it, and releasing the bar restarts it.
 */
package com.solnenix.jalvazo.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceInfoAudio;

import java.lang.ref.WeakReference;

public final class VolumePopupWindow extends PopupWindow implements SeekBar.OnSeekBarChangeListener {

	private final VolumePopupWindow.AutoDismissHandler autoDismissHandler;
	private final SeekBar seekBar;

	private final DeviceInfoAudio deviceInfo;

	private final VolumePopupWindow.OnVolumeChangeListener listener;

	VolumePopupWindow(Context context, OnVolumeChangeListener listener, DeviceInfoAudio deviceInfo) {
		super(context);
		autoDismissHandler = new VolumePopupWindow.AutoDismissHandler(this);
		setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.popup_menu_background, context.getTheme()));
		setOutsideTouchable(true);
		this.listener = listener;
		this.deviceInfo = deviceInfo;
		View wrapper = LayoutInflater.from(context).inflate(R.layout.layout_volume_seekbar, null);
		seekBar = (SeekBar) wrapper.findViewById(R.id.seekbar);
		// For example, a volume of 75 gives progress 7, which a user change later reports back as
		// 70.
		seekBar.setProgress(deviceInfo.getVolume() / 10);
		seekBar.setOnSeekBarChangeListener(this);
		setContentView(wrapper);
		this.setWidth((int) context.getResources().getDimension(R.dimen.leasing_popup_width));
		this.setHeight((int) context.getResources().getDimension(R.dimen.leasing_popup_height));
	}

	public void setVolume(int volume) {
		deviceInfo.setVolume(volume);
		seekBar.setProgress(volume / 10);
		autoDismissHandler.scheduleAutoDismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by setVolume arrives with fromUser false, so it is not reported to the
		// listener again.
		if (fromUser) {
			listener.onVolumeChanged(progress * 10);
			autoDismissHandler.scheduleAutoDismiss();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the timer so the popup cannot close while the user is dragging.
		autoDismissHandler.cancelAutoDismiss();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		autoDismissHandler.scheduleAutoDismiss();
	}

	private static final class AutoDismissHandler extends Handler {
		/**
		 * Weak, so a pending message does not keep a discarded popup alive.
		 */
		private final WeakReference popupRef;

		AutoDismissHandler(VolumePopupWindow popup) {
			popupRef = new WeakReference(popup);
		}

		void cancelAutoDismiss() {
			removeMessages(1);
		}

		void scheduleAutoDismiss() {
			// Removing first restarts the 4000 ms countdown instead of queuing a second dismiss.
			removeMessages(1);
			sendEmptyMessageDelayed(1, 4000L);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				VolumePopupWindow volumePopupWindow = (VolumePopupWindow) popupRef.get();
				if (volumePopupWindow != null && volumePopupWindow.isShowing()) {
					try {
						volumePopupWindow.dismiss();
						return;
					} catch (IllegalArgumentException ignored) {
						return;
					}
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}

	public interface OnVolumeChangeListener {
		void onVolumeChanged(int volume);
	}
}
