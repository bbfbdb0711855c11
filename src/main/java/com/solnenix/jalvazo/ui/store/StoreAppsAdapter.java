/*
 * List adapter that draws each store app as a row with icon, title, vendor, like count, a state
 * button and a progress view. Each row is backed by a StoreAppDisplayable that pairs an app with
 * its current device state. updateStates copies a package-keyed state map onto every item and
 * updateItem swaps in fresh app data, each followed by a redraw. getView then derives the busy
 * look from that state. Button clicks reach the owning list fragment through listeners cached per
 * package.
 */
package com.solnenix.jalvazo.ui.store;

import static util.Preconditions.requireNonNull;

import account.AccountStore;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.StyledDeviceAppStateButton;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;

import androidx.collection.SimpleArrayMap;

import locale.LocaleProvider;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

@UiThread
public final class StoreAppsAdapter extends UriCachingAdapter {

	/**
	 * Maps a package name to a SoftReference of its click listener, so rebinding a row reuses the
	 * listener but the memory can still be reclaimed under pressure.
	 */
	private final SimpleArrayMap listenerCache = new SimpleArrayMap();
	private final StoreAppsListFragment owner;

	StoreAppsAdapter(@NonNull Context context, @NonNull StoreAppsListFragment owner) {
		super(context);

		AccountStore.init(context);

		this.owner = owner;
	}

	@NonNull
	private AppClickListener getClickListener(@NonNull StoreAppDisplayable item) {
		// A missing entry and a cleared reference both lead to a new listener, which is cached
		// under the same package key.
		SoftReference listenerRef = (SoftReference) listenerCache.get(item.getApp().getPackage());
		AppClickListener listener = listenerRef == null ? null : (AppClickListener) listenerRef.get();

		if (listener == null) {
			listener = new AppClickListener(owner, item);
			listenerCache.put(item.getApp().getPackage(), new SoftReference(listener));
		}

		return listener;
	}

	@Nullable
	private CharSequence getInstallStatusText(@Nullable DeviceAppState state) {
		if (state == null) {
			return null;
		} else {
			String s = state.getState();
			switch (s) {
				case "updating":
					return getContext().getText(R.string.uploading);
				case "queued":
				case "installing":
					return getContext().getText(R.string.f_installing);
				default:
					return null;
			}
		}
	}

	/**
	 * Updating, queued and installing count as busy; a null state or any other value does not.
	 */
	private boolean isBusy(@Nullable DeviceAppState state) {
		if (state == null) {
			return false;
		}

		String s = state.getState();
		switch (s) {
			case "updating":
			case "queued":
			case "installing":
				return true;
			default:
				return false;
		}
	}

	private void tintCompoundDrawables(@NonNull TextView textView) {
		for (Drawable drawable : textView.getCompoundDrawables()) {
			if (drawable != null) {
				// mutate gives this view its own drawable state before tinting. Multiplying by the
				// text's default color makes the icons follow the text color.
				drawable.mutate().setColorFilter(textView.getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	@Nullable
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		final ViewHolder holder;
		final boolean busy;

		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.list_item_store_app_horizontal, parent, false);
			holder = new ViewHolder();
			holder.icon = (OverlayPixelatedDraweeView) convertView.findViewById(android.R.id.icon);
			holder.title = (TextView) convertView.findViewById(android.R.id.title);
			holder.vendor = (TextView) convertView.findViewById(R.id.vendor);
			holder.likes = (TextView) convertView.findViewById(R.id.likes);
			holder.progress = convertView.findViewById(R.id.progress);
			holder.actionButton = (StyledDeviceAppStateButton) convertView.findViewById(R.id.action_button);
			tintCompoundDrawables(holder.likes);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StoreAppDisplayable item = (StoreAppDisplayable) getItem(position);
		StoreApp app = requireNonNull(item.getApp());

		holder.icon.setImageURI(parseUri(app.getIconUrl()), null);
		holder.title.setText(app.getTitle());
		holder.vendor.setText(app.getVendor());

		StoreApp.Like likes = app.getLikes();
		// A missing like record shows as 0, and the number is formatted with the locale from
		// LocaleProvider.
		holder.likes.setText(String.format(LocaleProvider.getLocale(), "%d", likes == null ? 0 : (likes.getTotal())));
		holder.actionButton.setOnClickListener(getClickListener(item));
		holder.actionButton.setState(item.getAppState());

		busy = isBusy(item.getAppState());

		if (busy) {
			holder.progress.setVisibility(View.VISIBLE);
		} else {
			holder.progress.setVisibility(View.GONE);
		}

		// The title has not been laid out yet, so wait for its line count.
		if (holder.title.getLineCount() == 0 && holder.title.getText().length() != 0) {
			// The listener removes itself on its first call, so it runs once per binding, after
			// the title has been laid out.
			holder.title.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					holder.title.removeOnLayoutChangeListener(this);
					// The like count is made invisible, keeping its space, only while the app is
					// busy and the title wraps to exactly two lines.
					holder.likes.setVisibility(busy && holder.title.getLineCount() == 2 ? View.INVISIBLE : View.VISIBLE);
				}
			});
		} else {
			holder.likes.setVisibility(busy && holder.title.getLineCount() == 2 ? View.INVISIBLE : View.VISIBLE);
		}

		// Rows that are not busy keep the button text that setState gave them. Busy rows get an
		// uploading or installing label when the state has one.
		if (!busy) {
			return convertView;
		}

		CharSequence s = this.getInstallStatusText(item.getAppState());
		if (s != null) {
			holder.actionButton.setTextInstalling(s);
		}

		return convertView;
	}

	public int getItemCount() {
		return getCount();
	}

	public void updateItem(int position, @NonNull StoreApp app) {
		StoreAppDisplayable item = (StoreAppDisplayable) this.getItem(position);
		// Nothing changes unless the item at this position has the same package, so the data of
		// one app is never written into another app's row.
		if (item.getApp().getPackage().equals(app.getPackage())) {
			item.setApp(app);
			notifyDataSetChanged();
		}
	}

	void updateStates(@Nullable Map states) {
		List items = getItems();
		for (int i = 0, n = items.size(); i < n; i++) {
			StoreAppDisplayable displayable = (StoreAppDisplayable) items.get(i);
			String key = displayable.getApp().getPackage();
			// A null map clears the state of every item, and a package missing from the map also
			// leaves its item with a null state.
			displayable.setAppState(states == null ? null : (DeviceAppState) states.get(key));
		}
		notifyDataSetChanged();
	}

	private static final class AppClickListener implements View.OnClickListener {
		private final StoreAppsListFragment fragment;
		private final StoreAppDisplayable displayable;

		AppClickListener(StoreAppsListFragment fragment, StoreAppDisplayable displayable) {
			this.fragment = fragment;
			this.displayable = displayable;
		}

		public void onClick(View v) {
			fragment.selectAppIfUnavailable(displayable);
		}
	}

	private static final class ViewHolder {
		OverlayPixelatedDraweeView icon;
		TextView likes;
		StyledDeviceAppStateButton actionButton;
		TextView title;
		TextView vendor;
		View progress;
	}
}
