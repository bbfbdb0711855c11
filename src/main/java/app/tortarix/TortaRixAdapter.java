/*
 * Binds a RecyclerView list of section headers and app rows, choosing each row's layout from the
 * item's type (0 header, 1 app). For app rows it fills in the icon, title, vendor and like count,
 * and shows install progress while the device state is queued, installing or updating. Taps take
 * two paths: a tap on the whole row goes to the OnAppSelectedListener, and a tap on the state
 * button goes to the fragment's onAppTapped through a listener cached per package. Whether the
 * like count is visible depends on the title's line count, so that choice can wait until the title
 * has been laid out.
 */
package app.tortarix;

import app.util.BuildUtils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.ui.store.StoreAppDisplayable;
import com.solnenix.jalvazo.ui.widget.ListAdapterBase;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.StyledDeviceAppStateButton;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import androidx.collection.SimpleArrayMap;
import locale.LocaleProvider;

public final class TortaRixAdapter extends ListAdapterBase {

    /**
     * Maps a package name to a SoftReference holding the DeviceStateClickListener built for that
     * package, so rebinding the same app reuses one listener until the reference is cleared under
     * memory pressure.
     */
    private final SimpleArrayMap viewCache = new SimpleArrayMap();
    private OnAppSelectedListener listener;
    private TortaRixFragment fragment;

    interface OnAppSelectedListener {

        void onAppSelected(@NonNull StoreApp app);
    }

    /**
     * Sends state-button taps to the fragment's onAppTapped. The fragment is held only through a
     * WeakReference, so the listener, which lives on in viewCache, does not keep the fragment
     * reachable.
     */
    private static final class DeviceStateClickListener implements View.OnClickListener {
        private final WeakReference listenerRef;

        private final StoreAppDisplayable displayable;

        DeviceStateClickListener(TortaRixFragment fragment, StoreAppDisplayable displayable) {
            listenerRef = new WeakReference(fragment);
            this.displayable = displayable;
        }

        @Override
        public void onClick(View v) {
            TortaRixFragment clickListener = (TortaRixFragment) listenerRef.get();
            clickListener.onAppTapped(displayable);
        }
    }

    /**
     * Reuses the cached listener when the package has an entry whose soft reference is still set.
     * Otherwise it builds one and stores it. A reused listener keeps the displayable it was
     * created with, not the one passed in this call.
     */
    private DeviceStateClickListener getAppClickListener(StoreAppDisplayable displayable) {
        DeviceStateClickListener clickListener = null;
        SoftReference viewRef = (SoftReference) viewCache.get(displayable.getApp().getPackage());
        if (viewRef != null) {
            clickListener = (DeviceStateClickListener) viewRef.get();
        }

        if (clickListener == null) {
            clickListener = new DeviceStateClickListener(fragment, displayable);
            viewCache.put(displayable.getApp().getPackage(), new SoftReference(clickListener));
        }

        return clickListener;
    }

    TortaRixAdapter(
            @NonNull Context context,
            @NonNull TortaRixFragment fragment,
            @NonNull List<TortaRixListItem> items,
            @NonNull OnAppSelectedListener listener) {
        super(context, items);
        this.listener = listener;
        this.fragment = fragment;
    }

    /**
     * "queued" and "installing" both give the installing text, and "updating" gives the updating
     * text. A null state or any other state gives null, so the caller leaves the button's text as
     * setState made it.
     */
    private CharSequence getInstallingText(@Nullable DeviceAppState state) {
        if (state == null) {
            return null;
        }
        switch (state.getState()) {
            case "queued":
            case "installing":
                return getContext().getText(R.string.installing);
            case "updating":
                return getContext().getText(R.string.updating);
            default:
                return null;
        }
    }

    /**
     * Recognizes the same three progress states as getInstallingText. Together they decide whether
     * the progress container is shown and whether the button gets progress text.
     */
    private boolean isInstalling(@Nullable DeviceAppState state) {
        if (state == null) {
            return false;
        }
        switch (state.getState()) {
            case "queued":
            case "installing":
            case "updating":
                return true;
            default:
                return false;
        }
    }

    private void bindTitle(TitleViewHolder holder, int position) {
        String title = ((TortaRixListItem) getItem(position)).getTitle();
        holder.titleView.setText(title);
    }

    private void bindApp(final AppViewHolder holder, int position) {
        final StoreAppDisplayable displayable = ((TortaRixListItem) getItem(position)).getApp();
        final StoreApp storeApp = BuildUtils.requireNonNull(displayable.getApp());

        // Recycled holders still carry the previous row's listener, so every bind replaces it with
        // one that captures this row's StoreApp.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   listener.onAppSelected(storeApp);
                                               }
                                           });

        holder.iconView.setControllerFromUri(Uri.parse(storeApp.getIconUrl()), null);
        holder.titleView.setText(storeApp.getTitle());
        holder.vendorView.setText(storeApp.getVendor());
        StoreApp.Like likes = storeApp.getLikes();
        // A missing Like object shows as 0, and the count is formatted with the locale from
        // LocaleProvider.
        holder.likesView.setText(String.format(LocaleProvider.getLocale(), "%d", likes == null ? 0 : likes.getTotal()));

        // The state button shares one cached listener per package, unlike the row listener, which
        // is rebuilt on every bind.
        holder.stateButton.setOnClickListener(getAppClickListener(displayable));
        holder.stateButton.setState(displayable.getAppState());

        final boolean installing = isInstalling(displayable.getAppState());

        holder.progressContainer.setVisibility(installing ? View.VISIBLE : View.GONE);

        // A TextView reports 0 lines until it has been laid out. When the title is non-empty but
        // not yet measured, the likes decision waits for the first layout change, and that
        // listener removes itself so it runs once. Either way, while installing, a title that
        // wraps to exactly 2 lines makes likes INVISIBLE, which keeps its space, while 1 or 3
        // lines leaves it VISIBLE.
        if (holder.titleView.getLineCount() == 0 && holder.titleView.getText().length() != 0) {
            holder.titleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    holder.titleView.removeOnLayoutChangeListener(this);
                    holder.likesView.setVisibility(installing && holder.titleView.getLineCount() == 2 ? View.INVISIBLE : View.VISIBLE);
                }
            });
        } else {
            holder.likesView.setVisibility(installing && holder.titleView.getLineCount() == 2 ? View.INVISIBLE : View.VISIBLE);
        }

        // Progress text is set only for a progress state that has a matching string. Other states
        // keep whatever text setState gave the button.
        if (installing) {
            CharSequence installingText = getInstallingText(displayable.getAppState());
            if(installingText != null)
                holder.stateButton.setTextInstalling(installingText);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the list item, so it always agrees with the cases in
        // onCreateViewHolder.
        return ((TortaRixListItem) getItem(position)).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is chosen by holder class. Any holder that onCreateViewHolder cannot produce
        // throws.
        if (holder instanceof TitleViewHolder) {
            bindTitle(((TitleViewHolder) holder), position);
        } else if (holder instanceof AppViewHolder) {
            bindApp(((AppViewHolder) holder), position);
        } else {
            throw new IllegalArgumentException("Unexpected ParentViewHolder type: " + holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the app row and 0 inflates the category header. Any other value
        // throws, so new item types need a case here.
        switch (viewType) {
            case 1:
                return new AppViewHolder(getInflater().inflate(R.layout.view_private_app_item, parent, false));
            case 0:
                return new TitleViewHolder(getInflater().inflate(R.layout.view_private_app_category, parent, false));
            default:
                throw new IllegalArgumentException("Unexpected viewType = " + viewType);
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so binds reuse the references instead
     * of searching the hierarchy again.
     */
    private static final class AppViewHolder extends RecyclerView.ViewHolder {
        
        OverlayPixelatedDraweeView iconView;
        TextView titleView;
        TextView vendorView;
        TextView likesView;
        View progressContainer;
        StyledDeviceAppStateButton stateButton;

        AppViewHolder(View itemView) {
            super(itemView);

            iconView = ((OverlayPixelatedDraweeView) itemView.findViewById(android.R.id.icon));
            titleView = ((TextView) itemView.findViewById(android.R.id.title));
            vendorView = ((TextView) itemView.findViewById(R.id.author));
            likesView = ((TextView) itemView.findViewById(R.id.likes));
            progressContainer = itemView.findViewById(R.id.state_view);
            stateButton = ((StyledDeviceAppStateButton) itemView.findViewById(R.id.action));

            tintCompoundDrawables(likesView);
        }

        /**
         * mutate() gives this view its own drawable state, so the color filter does not reach
         * other views that share the same drawable resource. MULTIPLY by the text's default color
         * makes the icons follow the likes text color.
         */
        private void tintCompoundDrawables(TextView textView) {
            Drawable[] compoundDrawables = textView.getCompoundDrawables();
            for (Drawable compoundDrawable : compoundDrawables) {
                if (compoundDrawable != null) {
                    compoundDrawable = compoundDrawable.mutate();
                    compoundDrawable.setColorFilter(
                            textView.getTextColors().getDefaultColor(),
                            PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Header rows hold only the section title.
     */
    private static final class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        TitleViewHolder(View itemView) {
            super(itemView);
            titleView = ((TextView) itemView.findViewById(android.R.id.title));
        }
    }
}
