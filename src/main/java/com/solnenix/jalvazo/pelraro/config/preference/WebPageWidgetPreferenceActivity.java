/*
 * Shows a widget's web configuration page in a WebView and sends requests for known device hosts
 * through the app's HTTP client with account authorization. A single background thread reads the
 * device hosts from the devices content provider into a set guarded by mLock. The initial page
 * loads only after that first read completes, started either from onResume or by the loader
 * posting back to the UI thread. The WebView client intercepts device-host requests and keeps each
 * live HttpResponse in a map keyed by host and path. It disconnects replaced or finished responses
 * on a separate release thread. The measured layout width decides the wide viewport setting, which
 * differs between device pages and other pages.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import collection.UriCache;
import app.compat.ViewTreeObserverCompat;
import app.concurrent.ExecutorFactory;
import app.provider.ProviderContract;
import util.Logger;
import app.util.UriUtils;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.solnenix.jalvazo.client.AuthorizationHeaders;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.WebViewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebPageWidgetPreferenceActivity extends WebViewActivity {

    private static final String TAG = "WebPageWidgetPreferenceActivity";
    /**
     * Width in dp that divides narrow from wide layouts; a width of exactly 360 sets both the wide
     * and the narrow flag.
     */
    private static final int s_narrowSizeDeviceWidth = 360;
    private final WebViewClientImpl mWebViewClient = new WebViewClientImpl();
    /**
     * Has a single worker, so device-host reloads from the observer and from onResume run one at a
     * time, in the order they were submitted.
     */
    private final ExecutorService mExecutorService = ExecutorFactory
            .newNamedThreadPool(1, "AllowLaMetricsHostNameVerifierWorker-%s");
    /**
     * Guards mDevicesHosts together with the loaded flag, because the loader thread writes them
     * while the UI and WebView threads read them.
     */
    private final Object mLock = new Object();
    private final Set<String> mDevicesHosts = new HashSet<>();
    private final UriCache mUriCache = new UriCache();
    private final CookieManager mCookieManager = CookieManager.getInstance();
    /**
     * Delivers on the main looper and reloads the host set whenever device rows change, so newly
     * added devices become interceptable.
     */
    private final ContentObserver mDevicesObserver
            = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            scheduleDeviceHostsLoad();
        }
    };

    private final Runnable mLoadDevicesTask = new Runnable() {
        @Override
        public void run() {
            loadDeviceHosts();
        }
    };
    private Uri mInitialPageUri;
    private String mInitialPageUrl;
    /**
     * Set once a finished page matches the initial page's host and path; after that,
     * loadInitialPage does nothing.
     */
    private boolean mInitialPageLoaded;
    /**
     * Cookie acceptance saved in onStart, so that onStop can restore the global CookieManager
     * setting this screen forces on.
     */
    private boolean mOriginalAcceptCookie;
    private ActivityPreferenceData mPreferenceData;
    /**
     * Volatile so that onResume on the UI thread sees the flag set by the loader thread without
     * taking mLock.
     */
    private volatile boolean mDevicesHostsLoaded;
    private boolean mLayoutReady;
    private boolean mWideLayout;
    private boolean mNarrowLayout;
    /**
     * Last URL reported by onPageFinished; null until the first page finishes.
     */
    private String mCurrentUrl;

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent parentActivityIntent = super.getSupportParentActivityIntent();
        if (parentActivityIntent != null) {
            // Hands the device id and the same preference data this screen received back to the
            // parent screen.
            parentActivityIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", mPreferenceData.deviceId);
            parentActivityIntent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA",
                    mPreferenceData);
        }
        return parentActivityIntent;
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        // Relies on mInitialPageUrl having been set in onCreate. It registers the account's user
        // name and API key as HTTP auth credentials for the initial page's host.
        URI uri = URI.create(mInitialPageUrl);
        String host = uri.getHost();
        String username = AuthorizationHeaders.buildUserName(account, true);
        getWebViewWrapper().setHttpAuth(host, null, username, account.apiKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the preference data and a non-empty "url" extra are required; if either is missing,
        // onCreate throws before any WebView setup.
        ActivityPreferenceData data
                = getIntent().getParcelableExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA");
        if (data == null) {
            throw new IllegalArgumentException("ActivityWidgetPreference.EXTRA_DATA is null " +
                    "or not passed");
        }
        setTitle(data.descriptor.getTitleProcessed());
        mPreferenceData = data;
        final String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(
                    "WebPageWidgetPreference.EXTRA_URL is invalid or not passed");
        }
        mInitialPageUrl = url;
        mInitialPageUri = uriForString(mInitialPageUrl);
        getWebViewWrapper().getSettings().setGeolocationEnabled(true);
        getWebViewWrapper().getSettings().setDomStorageEnabled(true);
        getWebViewWrapper().setWebViewClient(mWebViewClient);
        getWebViewWrapper().setInitialScale(100);
        ContentResolver resolver = getContentResolver();
        // Unregistered in onDestroy; notifyForDescendants makes changes to individual device rows
        // trigger a reload as well.
        resolver.registerContentObserver(ProviderContract.Devices.CONTENT_URI,
                /*notifyForDescendants=*/true, mDevicesObserver);
        getWebViewWrapper().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Converts pixels to dp: for example, 1080 px at density 3.0 gives 360 dp, which
                // sets both the wide and the narrow flag.
                int widthDp = (int)(getWebViewWrapper().getWidth() / displayMetrics.density);
                // A zero width means the view has not been measured yet, so the listener stays
                // registered until a real width arrives and then removes itself.
                if ( widthDp != 0) { // layout done
                    ViewTreeObserverCompat.removeOnGlobalLayoutListener(getWebViewWrapper().getViewTreeObserver(), this);
                    mLayoutReady = true;
                    mWideLayout = widthDp >= s_narrowSizeDeviceWidth;
                    mNarrowLayout = widthDp <= s_narrowSizeDeviceWidth;
                    // Device pages use the narrow flag and other pages use the wide flag;
                    // onPageFinished repeats this choice for each later page.
                    getWebViewWrapper().getSettings().setUseWideViewPort(
                        isDeviceUrl(mCurrentUrl) ? mNarrowLayout : mWideLayout);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
        // releaseAllConnections only submits a task; shutdown still lets that already-submitted
        // task run, so every stored response gets disconnected.
        mWebViewClient.releaseAllConnections();
        mWebViewClient.releaseExecutor.shutdown();
        mExecutorService.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mCurrentUrl == null || mCurrentUrl.isEmpty()) {
                    supportNavigateUp();
                    return true;
                }
                if (UriUtils.isSameUri(mInitialPageUri, uriForString(mCurrentUrl))) {
                    supportNavigateUp();
                    return true;
                } else {
                    supportNavigateUp();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the hosts are not known yet, the load is scheduled and the loader opens the initial
        // page itself, so no page loads before device hosts can be recognized.
        if (mDevicesHostsLoaded) {
            loadInitialPage();
        } else {
            scheduleDeviceHostsLoad();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mOriginalAcceptCookie = mCookieManager.acceptCookie();
        // Only ever forces acceptance on; onStop writes back the saved value in either case.
        if (!mOriginalAcceptCookie) {
            mCookieManager.setAcceptCookie(/* accept= */
                    true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCookieManager.setAcceptCookie(mOriginalAcceptCookie);
    }

    @Override
    public String getGAScreenName() {
        return null;
    }

    boolean isDeviceHost(Uri uri) {
        synchronized (mLock) {
            // Returns false until the first load finishes, so requests made before then fall
            // through to default handling.
            return mDevicesHostsLoaded && mDevicesHosts.contains(uri.getHost());
        }
    }

    boolean isDeviceUrl(String url) {
        // Null or empty URLs are never device URLs; other URLs are parsed through the cache and
        // checked by host.
        return !TextUtils.isEmpty(url) && isDeviceHost(uriForString(url));
    }

    private void loadDeviceHosts() {
        // Runs on the executor thread. A null cursor leaves the set and the flag untouched and
        // does not open the initial page.
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(ProviderContract.Devices.CONTENT_URI,
                new String[]{"device_host"}, /*selection=*/null,
                /*args=*/null, /*sort=*/null);
        if (cursor != null) {
            try {
                synchronized (mLock) {
                    // Clearing and refilling happen under the lock, so readers see either the old
                    // set or the complete new one.
                    mDevicesHosts.clear();
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        final String dhost = cursor.getString(0);
                        mDevicesHosts.add(dhost);
                    }
                    mDevicesHostsLoaded = true;
                }
            } finally {
                cursor.close();
            }
            // The WebView is driven from the UI thread, so the initial page load is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadInitialPage();
                }
            });
        }
    }

    private void loadInitialPage() {
        if (!mInitialPageLoaded) {
            // The guard is set only when the page finishes, in onPageFinished, not when the load
            // starts.
            loadUrl2(mInitialPageUrl);
        }
    }

    private Uri uriForString(String url) {
        // Returns the cached Uri for this string, or parses the string and stores the result on a
        // miss.
        Uri uri = (Uri) mUriCache.get(url);
        if (uri == null) {
            uri = Uri.parse(url);
            mUriCache.put(url, uri);
        }
        return uri;
    }

    private void scheduleDeviceHostsLoad() {
        mExecutorService.submit(mLoadDevicesTask);
    }

    /**
     * Disconnects one response on the thread that runs it; failures are only logged.
     */
    private static final class ReleaseConnectionRunnable implements Runnable {
        private final HttpResponse response;

        ReleaseConnectionRunnable(HttpResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            try {
                response.disconnect();
            } catch (IOException ioe) {
                Logger.logException(TAG, "ReleaseConnectionRunnable: Failed disconnecting response", ioe);
            }
        }
    }

    private final class WebViewClientImpl extends BaseWebViewClient {
        private final Object connectionLock = new Object();
        /**
         * Holds the latest response for each host-plus-path key, so its connection can be closed
         * when a newer request replaces it, when the page finishes, or when the activity is
         * destroyed.
         */
        private final Map<String, HttpResponse> responseMap
                = new HashMap<>();
        private final ExecutorService releaseExecutor = ExecutorFactory
                .newNamedThreadPool(1,
                        "WebPageWidgetPreferenceActivity.WebViewClientImpl.mReleaseExecutor-%d");
        /**
         * Disconnects every stored response and empties the map while holding connectionLock, so
         * no response is added in the middle of the sweep.
         */
        private final Runnable releaseAllTask = new Runnable() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    for (HttpResponse response : responseMap.values()) {
                        if (response != null) {
                            try {
                                response.disconnect();
                            } catch (IOException ioe) {
                                Logger.logException(TAG,
                                        "releaseAllConnections() Failed disconnecting response", ioe);
                            }
                        }
                    }
                    responseMap.clear();
                }
            }
        };

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {

            // Non-device URLs, and device requests that produce no response, fall through to the
            // default handling.
            if (isDeviceUrl(url)) {
                WebResourceResponse response = execute(url);
                if (response != null) {
                    return response;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (isDeviceHost(uri)) {
                WebResourceResponse response = execute(uri.toString());
                if (response != null) {
                    return response;
                }
            }
            // Returning null lets the WebView load the request itself.
            return null;
        }

        /**
         * Fetches the URL with a GET request, adds account authorization when an account is
         * loaded, and wraps the body stream in a WebResourceResponse.
         */
        private WebResourceResponse execute(String url) {
            HttpRequestFactory client;
            try {
                ApiClientFactory factory= ApiClientFactory.getInstance(
                        WebPageWidgetPreferenceActivity.this);
                client = factory.getPlainRequestFactory();
            } catch (CertificateException ex) {
                Logger.logException(TAG, "CertificateException when trying to obtain HttpClientHolder", ex);
                return null;
            }
            try {
                GenericUrl request = new GenericUrl(url);
                HttpRequest httpRequest = client.buildGetRequest(request);
                AccountVO account = getAccountVO();
                if (account != null) {
                    AuthorizationHeaders.addAuthorization(httpRequest, account);
                }
                HttpResponse response = httpRequest.execute();
                // Stored so the connection can be disconnected later; any older response for the
                // same host and path is handed to the release thread.
                putResponseToMap(response);
                com.google.api.client.http.HttpHeaders content = response.getHeaders();
                String mimeType = null;
                String encoding = null;
                if (content != null) {
                    mimeType = content.getContentType();
                    encoding = content.getContentEncoding();
                    // Split a "type; charset=..." value into mime type and encoding
                    final Pattern pattern = Pattern.compile("(.*);\\s+charset=(.*)");
                    final Matcher matcher = pattern.matcher(mimeType != null ? mimeType : "");
                    // For example, "text/html; charset=UTF-8" gives mime type text/html and
                    // encoding UTF-8; a value with no whitespace after the semicolon does not
                    // match and keeps the header values.
                    if (matcher.matches()) {
                        mimeType = matcher.group(1);
                        encoding = matcher.group(2);
                    }
                }
                InputStream stream = response.getContent();
                if (stream != null) {
                    return new WebResourceResponse(mimeType, encoding, stream);
                }
            } catch (IOException ioe) {
                Logger.logMessage(TAG, "IOException while processing request");
                // On an I/O failure an empty response is returned instead of null, so the WebView
                // uses it rather than loading the URL itself.
                return (new WebResourceResponse(null, null, null));
            }
            // A response without a body stream returns null, and the WebView then loads the URL
            // normally.
            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Recorded for the home-button check and for the layout listener's viewport choice.
            mCurrentUrl = url;
            Uri uri = uriForString(url);
            if(mLayoutReady) {
                boolean wideViewPort = isDeviceHost(uri)
                    ? mNarrowLayout
                    : mWideLayout;
                  view.getSettings().setUseWideViewPort(wideViewPort);
            }
            super.onPageFinished(view, url);
            // Matching on host and path ignores the query, so the start path with different
            // parameters still counts as the initial page; clearing history stops back navigation
            // from reaching pages before it.
            if (getRequestKey(uri).equals(getRequestKey(mInitialPageUri))) {
                mInitialPageLoaded = true;
                view.clearHistory();
            }
            // Releases the stored response for the finished page's host and path.
            removeResponse(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            AccountVO account = getAccountVO();
            // Answers the challenge only for known device hosts or the initial page's host; other
            // hosts get no credentials here.
            if (account != null && isAccountHost(host)) {
                String userName = AuthorizationHeaders.buildUserName(account, true);
                handler.proceed(userName, account.apiKey);
            }
        }

        private boolean isAccountHost(String host) {
            if (host == null) {
                return false;
            }
            synchronized (mLock) {
                // Device hosts must match exactly, while the comparison with the initial page's
                // host ignores case.
                if (mDevicesHostsLoaded && mDevicesHosts.contains(host)) {
                    return true;
                }
            }
            return mInitialPageUri != null && host.equalsIgnoreCase(mInitialPageUri.getHost());
        }

        private String getRequestKey(Uri uri) {
            // The key is the host followed by the encoded path; for example, host h with path /p
            // gives "h/p", and any query string does not change it.
            return uri.getHost() + uri.getEncodedPath();
        }

        private String getRequestKey(GenericUrl request) {
            // Uses the raw path, so keys built from request URLs line up with those built from a
            // page Uri's encoded path.
            return request.getHost() + request.getRawPath();
        }


        private void putResponseToMap(HttpResponse response) {
            final String key = getRequestKey(response.getRequest().getUrl());
            synchronized (connectionLock) {
                HttpResponse previous
                        = responseMap.get(key);
                // Once the release executor is shut down, the previous response is not submitted
                // for release and is simply overwritten in the map.
                if (previous != null && !releaseExecutor.isShutdown()) {
                    releaseExecutor.submit(new ReleaseConnectionRunnable(previous));
                }
                responseMap.put(key, response);
            }
        }

        void releaseAllConnections() {
            releaseExecutor.submit(releaseAllTask);
        }

        private void removeResponse(String url) {
            synchronized (connectionLock) {
                final Uri uri = uriForString(url);
                final String key = getRequestKey(uri);
                HttpResponse response
                        = responseMap.get(key);
                // The entry is removed only when a release could be submitted; after shutdown it
                // stays in the map.
                if (response != null && !releaseExecutor.isShutdown()) {
                    releaseExecutor.submit(new ReleaseConnectionRunnable(response));
                    responseMap.remove(key);
                }
            }
        }
    }
}
