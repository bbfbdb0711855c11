/*
 * Shows an app's settings page from a device in a WebView. Arguments are built by buildArguments
 * and read into host, indexUrl and account in onCreate, and again on onArgumentsChanged. loadPage
 * turns them into a URL once the WebView exists. The client lets the SSL checker decide each
 * certificate error and answers HTTP authentication only for the device host, using the account.
 * onDestroyView destroys the WebView and drops it, so pages load only while a view is present.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.client.AuthorizationHeaders;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;

import java.util.Collections;

/**
 * Settings of a widget whose app brings its own web settings page: the page is loaded from the
 * device in a WebView, signed in with the account's credentials. The device's own certificate is
 * accepted for private addresses only.
 */
public class WidgetWebSettingsFragment extends Fragment {
    /**
     * These are the Bundle keys; only host, index URL and account are read back in this class.
     */
    private static final String EXTRA_HOST = ".extras.EXTRA_HOST";
    private static final String EXTRA_WIDGET_UUID = ".extras.EXTRA_WIDGET_UUID";
    private static final String EXTRA_PACKAGE_NAME = ".extras.EXTRA_PACKAGE_NAME";
    private static final String EXTRA_ACCOUNT = ".extras.EXTRA_ACCOUNT";
    private static final String EXTRA_DEVICE = ".extras.EXTRA_DEVICE";
    private static final String EXTRA_ACTIVITY_PREFERENCE_DATA = ".extras.EXTRA_ACTIVITY_PREFERENCE_DATA";
    private static final String EXTRA_INDEX_URL = ".extras.EXTRA_INDEX_URL";

    /**
     * Created with an empty set of strings; this one checker decides every SSL error of the
     * fragment's WebView.
     */
    private final SolneNixSslErrorChecker sslErrorChecker = new SolneNixSslErrorChecker(Collections.<String>emptySet());
    private String host;
    private String indexUrl;
    private AccountVO account;
    private WebView webView;

    public static Bundle buildArguments(String host, String widgetUuid, String packageName, AccountVO account, DeviceVO device,
                                        ActivityWidgetPreference.ActivityPreferenceData activityPreferenceData, String indexUrl) {
        Bundle b = new Bundle();
        b.putString(EXTRA_HOST, host);
        b.putString(EXTRA_WIDGET_UUID, widgetUuid);
        b.putString(EXTRA_PACKAGE_NAME, packageName);
        b.putParcelable(EXTRA_ACCOUNT, account);
        b.putParcelable(EXTRA_DEVICE, device);
        b.putParcelable(EXTRA_ACTIVITY_PREFERENCE_DATA, activityPreferenceData);
        b.putString(EXTRA_INDEX_URL, indexUrl);
        return b;
    }

    public static WidgetWebSettingsFragment newInstance(@NonNull Context from, String host, String widgetUuid, String packageName,
                                                        AccountVO account, DeviceVO device,
                                                        ActivityWidgetPreference.ActivityPreferenceData activityPreferenceData, String indexUrl) {
        // instantiate creates the fragment through its class name and no-argument constructor and
        // attaches the arguments, the same way the system does when it recreates the fragment.
        return (WidgetWebSettingsFragment) instantiate(from, WidgetWebSettingsFragment.class.getName(),
                buildArguments(host, widgetUuid, packageName, account, device, activityPreferenceData, indexUrl));
    }

    private void readArguments(Bundle args) {
        // A null bundle leaves the earlier values in place.
        if (args != null) {
            host = args.getString(EXTRA_HOST);
            indexUrl = args.getString(EXTRA_INDEX_URL);
            account = args.getParcelable(EXTRA_ACCOUNT);
        }
    }

    /**
     * Takes the new arguments and loads the page they name.
     */
    public void onArgumentsChanged(Bundle args) {
        // Stored as the fragment's arguments, so onCreate reads the new values if the fragment is
        // recreated.
        setArguments(args);
        readArguments(args);
        // There is no WebView before onCreateView or after onDestroyView; in that case
        // onCreateView later loads the page from the new values.
        if (webView != null) {
            loadPage();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the values before onCreateView needs them for the first load.
        readArguments(getArguments());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new WebView is made for each view; the client below reads account and host when each
        // callback runs, so later argument changes apply.
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Proceeds only on errors the checker accepts; any other error cancels the load.
                if (sslErrorChecker.isTrustedSslError(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials go only to the device's host; without an account, or for any other
                // host, the request is cancelled.
                if (account != null && isDeviceHost(host)) {
                    // A null api key is sent as an empty password.
                    handler.proceed(AuthorizationHeaders.buildUserName(account, true), account.apiKey != null ? account.apiKey : "");
                } else {
                    handler.cancel();
                }
            }
        });
        loadPage();
        return webView;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private boolean isDeviceHost(String challengeHost) {
        if (host == null || challengeHost == null) {
            return false;
        }
        return challengeHost.equalsIgnoreCase(host) || challengeHost.equalsIgnoreCase(Uri.parse("http://" + host).getHost());
    }

    /**
     * Called only while webView is set. An index starting with http, which includes https, is
     * loaded as it stands; anything else is joined to the host through JalvaZo.buildUrl.
     */
    private void loadPage() {
        // Without a host or an index there is nothing to load, and the WebView keeps its current
        // page.
        if (host == null || indexUrl == null) {
            return;
        }
        // The index is a path on the device unless the app gives a full address.
        webView.loadUrl(indexUrl.startsWith("http") ? indexUrl : JalvaZo.buildUrl(host, indexUrl, true));
    }
}
