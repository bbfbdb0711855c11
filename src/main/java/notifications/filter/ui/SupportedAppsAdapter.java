/*
 * Binds the supported-app list to rows that show each app's title and enabled state on a switch,
 * plus its icon, and forwards row taps to a single listener. The adapter keeps the list it is
 * given without copying it, so the owner can change entries and call notifyDataSetChanged to
 * redraw. Taps look up the holder's adapter position when they happen, so a recycled holder
 * reports the item it currently shows.
 */
package notifications.filter.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.notifications.NotificationsFilter;

import java.util.List;

class SupportedAppsAdapter extends RecyclerView.Adapter
{

    /**
     * Optional; taps are ignored while it is null.
     */
    private OnAppClickListener listener;
    /**
     * Raw list expected to hold NotificationsFilter.SupportedApp entries; the casts in binding and
     * in tap handling rely on that.
     */
    private List apps;
    private PackageManager packageManager;

    SupportedAppsAdapter(PackageManager packageManager, List apps) {
        this.packageManager = packageManager;
        this.apps = apps;
    }

    void setListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SupportedAppsAdapter.AppViewHolder) holder).bind((NotificationsFilter.SupportedApp) this.apps.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_supported_app, parent, false);
        return new AppViewHolder(view);
    }

    public interface OnAppClickListener {
        void onAppClick(View view, int position, NotificationsFilter.SupportedApp supportedApp);
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {

        SwitchCompat enabledSwitch;
        ImageView iconView;

        AppViewHolder(View itemView) {
            super(itemView);
            this.enabledSwitch = (SwitchCompat) itemView.findViewById(R.id.app_switch);
            this.iconView = (ImageView) itemView.findViewById(R.id.app_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SupportedAppsAdapter.this.listener != null) {
                        // Read at tap time rather than captured in bind, so the position stays
                        // correct after items move.
                        int position = getAdapterPosition();
                        // -1 means the holder is no longer bound to an item
                        if (position != -1) {
                            SupportedAppsAdapter.this.listener.onAppClick(itemView, position, (NotificationsFilter.SupportedApp) SupportedAppsAdapter.this.apps.get(position));
                        }
                    }
                }
            });
        }

        /**
         * Returns null when getAppInfo gives null; bind then clears the image.
         */
        private Drawable loadIcon(NotificationsFilter.SupportedApp app) {
            ApplicationInfo applicationInfo = app.getAppInfo();
            if (applicationInfo != null) {
                return SupportedAppsAdapter.this.packageManager.getApplicationIcon(applicationInfo);
            }
            return null;
        }

        /**
         * When no icon loads, iconView is cleared.
         */
        void bind(NotificationsFilter.SupportedApp app) {
            this.enabledSwitch.setText(app.getTitle());
            // Set on every bind because holders are recycled; a reused switch would otherwise keep
            // the previous app's state.
            this.enabledSwitch.setChecked(app.isEnabled());
            Drawable icon = loadIcon(app);
            if (loadIcon(app) != null) {
                this.iconView.setImageDrawable(icon);
            } else {
                // Clearing is needed because a recycled holder would otherwise still show the
                // previous app's icon.
                this.iconView.setImageDrawable(null);
            }
        }
    }
}
