/*
 * Troubleshooting menu for re-setting up a device. Each listed symptom is an IntroItem shown
 * through IntroAdapter, and a click maps it to the next screen. The adapter has two row types,
 * icon rows and a plain text row, each reusing recycled views through a holder kept in the view
 * tag. onItemClick chooses the target class, then adds the SSID, exception name, parent class and
 * device id read from ReSetupBaseActivity before starting it. The Info Display case checks whether
 * the phone is on the device's network to choose between the Wi-Fi and connection error screens.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import app.util.NetworkUtils;
import util.Logger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.CertificateTrustException;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import resetup.ReSetupBaseActivity;

public final class ReSetupIntroActivity extends ReSetupBaseActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Each constant carries its row type, label and icon. DONT_SEE uses icon 0 because text rows
     * show no image.
     */
    private enum IntroItem {
        LOST_WIFI(IntroAdapter.VIEW_TYPE_ICON,
                R.string.device_re_setup_jalvazo_lost_wifi,
                R.drawable.jalvazo_switch),
        INFO_DISPLAY(IntroAdapter.VIEW_TYPE_ICON,
                R.string.device_re_setup_jalvazo_info_display,
                R.drawable.jalvazo_exclamation),
        RESET(IntroAdapter.VIEW_TYPE_ICON,
                R.string.device_re_setup_jalvazo_reset,
                R.drawable.jalvazo_bullseye),
        BLANK(IntroAdapter.VIEW_TYPE_ICON,
                R.string.device_re_setup_jalvazo_blank,
                R.drawable.jalvazo_loading_06),
        DONT_SEE(IntroAdapter.VIEW_TYPE_TEXT,
                R.string.device_re_setup_still_issues,
                0);

        public final int viewType;
        public final int textResId;
        public final int jalvazoResId;

        IntroItem(int viewType, int textResId, int jalvazoResId) {
            this.viewType = viewType;
            this.textResId = textResId;
            this.jalvazoResId = jalvazoResId;
        }
    }

    private static final class IntroAdapter extends ObjectListAdapter {

        /**
         * ListView requires view types in the range 0 to getViewTypeCount() - 1, so these two must
         * stay 0 and 1.
         */
        private static final int VIEW_TYPE_ICON = 0;
        private static final int VIEW_TYPE_TEXT = 1;

        private static final class IconItemHolder {
            TextView textView;
            ImageView iconView;
        }

        private static final class TextItemHolder {
            TextView textView;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct viewType values used by IntroItem.
            return 2;
        }

        @Override
        public int getItemViewType(int positon) {
            // Assumes every list element is an IntroItem, as createListItems supplies.
            IntroItem item = (IntroItem) getItem(positon);
            return item.viewType;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_ICON: return getIconItemView(position, convertView, parent);
                case VIEW_TYPE_TEXT: return getTextItemView(position, convertView, parent);
            }
            // Only reachable if an IntroItem carries a view type other than the two handled.
            throw new RuntimeException("Unexpected view type: " +  getItemViewType(position));
        }

        public View getIconItemView(int position, View convertView, ViewGroup parent) {
            IconItemHolder holder;
            // Recycled views come from rows of the same type, so the tag always holds the matching
            // holder class.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_re_setup_intro_with_icon, parent, false);
                holder = new IconItemHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iconImageView);
                convertView.setTag(holder);
            } else {
                holder = (IconItemHolder) convertView.getTag();
            }

            IntroItem item = (IntroItem) getItem(position);
            holder.textView.setText(item.textResId);
            holder.iconView.setImageResource(item.jalvazoResId);
            return convertView;
        }

        public View getTextItemView(int position, View convertView, ViewGroup parent) {
            TextItemHolder holder;

            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_re_setup_intro_text, parent, false);
                holder = new TextItemHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (TextItemHolder) convertView.getTag();
            }

            IntroItem item = (IntroItem) getItem(position);
            holder.textView.setText(item.textResId);
            return convertView;
        }

        private IntroAdapter(Context context, List<IntroItem> result) {
            super(context, result);
        }
    }

    /**
     * Insertion order is display order; DONT_SEE is added last so the text row sits at the bottom.
     */
    private static List<IntroItem> createListItems() {
        List<IntroItem> result = new ArrayList<>(4);
        result.add(IntroItem.LOST_WIFI);
        result.add(IntroItem.INFO_DISPLAY);
        result.add(IntroItem.RESET);
        result.add(IntroItem.BLANK);
        result.add(IntroItem.DONT_SEE);
        return result;
    }

    @Override
    public String getGAScreenName() {
        return "Device Re-Setup Intro";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_re_setup_intro);

        AbsListView listView = (AbsListView) findViewById(android.R.id.list);
        listView.setAdapter(new IntroAdapter(this, createListItems()));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A position without an item yields null, and the click is ignored.
        IntroItem item = (IntroItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        Intent intent = new Intent();
        switch (item) {
            case LOST_WIFI:
                intent.setClass(this, ReSetupLostWifiActivity.class);
                break;
            case INFO_DISPLAY:
                String ssid = getJalvazoSsid();
                // An unknown device SSID, or a phone already on that network (compared through
                // equalsQuotedSsid), means the failure was not joining Wi-Fi. In that case the
                // stored exception name picks the screen. For example, SSID "X" with the phone on
                // "X" and the name equal to CertificateTrustException's canonical name opens the
                // certificate-trust screen.
                if (TextUtils.isEmpty(ssid)
                        || NetworkUtils.equalsQuotedSsid(ssid, NetworkUtils.getWifiSsid(this))) {
                    String className = getExceptionName();
                    // The exception arrives only as a class name, so it is matched by comparing
                    // canonical-name strings.
                    if (CertificateTrustException.class.getCanonicalName().equals(className)) {
                        intent.setClass(this, DeviceSetupClientCertificateTrustFailActivity.class);
                    } else if (SSLProtocolException.class.getCanonicalName().equals(className)) {
                        intent.setClass(this, DeviceSetupClientSSLFailActivity.class);
                    } else {
                        intent.setClass(this, DeviceSetupClientReachFailActivity.class);
                    }
                } else {
                    // The phone is not on the device's network, so the Wi-Fi failure screen is
                    // used.
                    intent.setClass(this, DeviceSetupClientWifiFailActivity.class);
                    intent.putExtra("EXTRA_JALVAZO_SSID", getJalvazoSsid());
                }
                break;
            case RESET:
                intent.setClass(this, ReSetupResetActivity.class);
                break;
            case BLANK:
                intent.setClass(this, ReSetupTurnedOffActivity.class);
                break;
            case DONT_SEE:
                intent.setClass(this, ReSetupShouldBeNearActivity.class);
                break;
            // Every IntroItem constant has a case above, so this only logs if a new constant lacks
            // one.
            default:
                Logger.warn("ReSetupIntroActivity", "onItemClick() unexpected item: " + item);
                return;
        }

        // Every target receives the SSID, the exception name, this class as parent and the device
        // id. The Wi-Fi case also gets the SSID under EXTRA_JALVAZO_SSID.
        intent.putExtra("EXTRA_JALVAZO_WIFI", getJalvazoSsid());
        intent.putExtra("EXTRA_JALVAZO_EXCEPTION", getExceptionName());

        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_PARENT_CLASS", ReSetupIntroActivity.class);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", getLocalDeviceId());
        // This screen is not finished, so back from the target returns to this menu.
        startActivity(intent);
    }
}
