/*
 * Shows a web page in a WebView. Requests to the user's device hosts go through the app's HTTP
 * client with account authorization, and links to any other host open through UrlLauncher. The
 * device host set is read from the devices provider on one worker thread and reread whenever that
 * provider changes. The page itself loads only after the set has loaded, either from the UI thread
 * after a host load or from onResume. WebViewClientImpl keeps the latest HTTP response for each
 * host-and-path key so its connection can be closed later, and cookies are accepted only between
 * onStart and onStop.
 */
package com.solnenix.jalvazo.ui;

import app.provider.ProviderContract;
import util.Logger;
import app.util.UriUtils;
import app.util.UrlLauncher;
import app.concurrent.ExecutorFactory;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.AuthorizationHeaders;
import com.solnenix.jalvazo.model.local.AccountVO;
import collection.UriCache;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebPageOpenActivity extends WebViewActivity {

	private final WebViewClientImpl webViewClient = new WebViewClientImpl();
	/**
	 * A single thread runs host reloads one after another in submission order.
	 */
	private final ExecutorService executor = ExecutorFactory.newNamedThreadPool(1, "AllowLaMetricsHostNameVerifierWorker-%s");

	private final Object hostsLock = new Object();
	/**
	 * Written on the worker thread and read from the UI thread and WebView callbacks, always under
	 * hostsLock.
	 */
	private final Set deviceHosts = new HashSet<>();

	private final UriCache uriCache = new UriCache();
	private final CookieManager cookieManager = CookieManager.getInstance();
	/**
	 * The cookie setting seen in onStart, which onStop puts back.
	 */
	private boolean acceptCookiesBefore;

	private Uri pageUri;

	private String openedUrl;
	private String currentUrl;

	/**
	 * Set once the finished page matches the opened URL by host and path, so later resumes or host
	 * changes do not reload it.
	 */
	private boolean pageLoaded;
	/**
	 * Volatile so onResume can check it on the UI thread without taking the lock.
	 */
	private volatile boolean hostsLoaded;

	/**
	 * Runs on the main looper and only queues a reload, keeping the provider query off the UI
	 * thread.
	 */
	private final ContentObserver hostsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			scheduleHostsLoad();
		}
	};

	private final Runnable hostsRefresher = new Runnable() {
		@Override
		public void run() {
			loadDeviceHosts();
		}
	};

	public static void startForUrl(Context context, @NonNull String url) {
		startWithTitle(context, url, null);
	}

	public static void startWithTitle(Context context, @NonNull String url, @Nullable String titleString) {
		Intent intent = new Intent(context, WebPageOpenActivity.class);
		intent.putExtra("WebPageOpenActivity.EXTRA_URL", url);
		if (titleString != null) {
			intent.putExtra("WebPageOpenActivity.EXTRA_TITLE", titleString);
		}

		context.startActivity(intent);
	}

	private Uri uriForString(@NonNull String string) {
		// Repeated strings reuse one parsed Uri instead of parsing again.
		Uri uri = (Uri) uriCache.get(string);
		if (uri == null) {
			uri = Uri.parse(string);
			uriCache.put(string, uri);
		}
		return uri;
	}

	boolean isDeviceHost(@NonNull Uri uri) {
		return isDeviceHostName(uri.getHost());
	}

	private boolean isDeviceHostName(String host) {
		synchronized (hostsLock) {
			// Until the first load completes, no host counts as a device host, so every link is
			// sent outside the WebView.
			return hostsLoaded && deviceHosts.contains(host);
		}
	}

	boolean isDeviceUrl(String url) {
		// A null or empty URL returns false without being parsed.
		return !TextUtils.isEmpty(url) && isDeviceHost(uriForString(url));
	}

	private void loadPageIfNeeded() {
		if (!pageLoaded) {
			loadUrl2(openedUrl);
		}
	}

	private void loadDeviceHosts() {
		Cursor cursor = getContentResolver().query(ProviderContract.Devices.CONTENT_URI,
				new String[]{
						"device_host"
				}, null, null, null);
		// A null cursor leaves the old set and hostsLoaded unchanged and does not load the page.
		if (cursor != null) {
			try {
				// The clear and the refill share one lock hold, so readers never see a half-filled
				// set.
				synchronized (hostsLock) {
					deviceHosts.clear();
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						deviceHosts.add(cursor.getString(0));
					}
					hostsLoaded = true;
				}
			} finally {
				cursor.close();
			}

			// WebView calls must run on the UI thread, so the page load is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadPageIfNeeded();
				}
			});
		}
	}

	private void scheduleHostsLoad() {
		executor.submit(hostsRefresher);
	}

	@Override
	public String getGAScreenName() {
		return null;
	}

	@Override
	public void onAccountLoaded(@NonNull AccountVO account) {
		super.onAccountLoaded(account);
		URI uri = URI.create(openedUrl);
		// This takes effect only if hosts were already loaded when the account arrived. Otherwise
		// onReceivedHttpAuthRequest supplies the same credentials when the device asks.
		if (isDeviceHostName(uri.getHost())) {
			// Null realm; the user name comes from buildUserName and the password is the account's
			// API key.
			getWebViewWrapper().setHttpAuth(uri.getHost(), null, AuthorizationHeaders.buildUserName(account, true), account.apiKey);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String data = getIntent().getStringExtra("WebPageOpenActivity.EXTRA_URL");
		// The activity cannot start without a URL, so a missing or empty extra throws during
		// creation.
		if (TextUtils.isEmpty(data)) {
			throw new IllegalArgumentException("WebPageWidgetPreference.EXTRA_URL is invalid or not passed");
		} else {
			String titleString = getIntent().getStringExtra("WebPageOpenActivity.EXTRA_TITLE");
			if (titleString != null) {
				setTitle(titleString);
			}
			openedUrl = data;
			pageUri = uriForString(data);
			getWebViewWrapper().setWebViewClient(webViewClient);
			WebSettings webSettings = getWebViewWrapper().getSettings();
			// Clears both memory and disk caches before any load.
			getWebViewWrapper().clearCache(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setDomStorageEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setLoadWithOverviewMode(true);

			// With notifyForDescendants set to true, a change to any row under the devices URI
			// triggers a host reload.
			getContentResolver().registerContentObserver(ProviderContract.Devices.CONTENT_URI, true, hostsObserver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering first stops the observer from submitting reloads to an executor that is
		// about to shut down.
		getContentResolver().unregisterContentObserver(hostsObserver);
		// The release task is queued before mReleaseExecutor shuts down, so it still runs;
		// shutdown lets queued tasks finish.
		webViewClient.releaseAllConnections();
		webViewClient.mReleaseExecutor.shutdown();
		executor.shutdown();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Every branch navigates up and consumes the event.
				if (currentUrl != null && !currentUrl.isEmpty()) {
					if (UriUtils.isSameUri(pageUri, uriForString(currentUrl))) {
						supportNavigateUp();
						return true;
					}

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
		// If hosts have not loaded yet, the reload ends in loadPageIfNeeded.
		if (hostsLoaded) {
			loadPageIfNeeded();
		} else {
			scheduleHostsLoad();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		acceptCookiesBefore = this.cookieManager.acceptCookie();
		// Cookies are forced on while the activity is started.
		if (!acceptCookiesBefore) {
			this.cookieManager.setAcceptCookie(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.cookieManager.setAcceptCookie(acceptCookiesBefore);
	}

	private final class WebViewClientImpl extends BaseWebViewClient {

		private final Object lock;
		private final Map<String, HttpResponse> responsesByKey;
		/**
		 * A single thread that closes connections off the calling thread.
		 */
		private final ExecutorService mReleaseExecutor;
		private final Runnable releaseAllRunnable;

		private WebViewClientImpl() {
			this.lock = new Object();
			this.responsesByKey = new HashMap();
			this.mReleaseExecutor = ExecutorFactory.newNamedThreadPool(1, "WebPageWidgetPreferenceActivity.WebViewClientImpl.mReleaseExecutor-%d");
			this.releaseAllRunnable = new Runnable() {
				@Override
				public void run() {
					// Disconnects every held response and empties the map under one lock hold. A
					// failed disconnect is only logged.
					synchronized (WebViewClientImpl.this.lock) {
						Iterator iterator = WebViewClientImpl.this.responsesByKey.values().iterator();

						while (iterator.hasNext()) {
							HttpResponse response = (HttpResponse) iterator.next();
							if (response != null) {
								try {
									response.disconnect();
								} catch (IOException e) {
									Logger.logException("WebPageOpenActivity", "releaseAllConnections() Failed disconnecting response", e);
								}
							}
						}

						WebViewClientImpl.this.responsesByKey.clear();
					}

				}
			};
		}

		private String getRequestKey(GenericUrl request) {
			return request.getHost() + request.getRawPath();
		}

		private String getRequestKey(Uri uri) {
			return uri.getHost() + uri.getEncodedPath();
		}

		/**
		 * Fetches the URL with a GET request, adding authorization once the account has loaded,
		 * and keeps the response for later release. It returns null on a certificate error or when
		 * there is no body, which leaves the WebView to load the URL itself. On an IOException it
		 * returns a response whose type, encoding and data are all null.
		 */
		private WebResourceResponse execute(String url) {
			try {
				HttpRequestFactory httpRequestFactory = ApiClientFactory.getInstance(WebPageOpenActivity.this).getPlainRequestFactory();

				try {
					HttpRequest request = httpRequestFactory.buildGetRequest(new GenericUrl(url));
					AccountVO account = WebPageOpenActivity.this.getAccountVO();
					if (account != null) {
						AuthorizationHeaders.addAuthorization(request, account);
					}

					HttpResponse response = request.execute();
					this.putResponseToMap(response);
					HttpHeaders content = response.getHeaders();
					String mimeType = null;
					String encoding = null;
					if (content != null) {
						mimeType = content.getContentType();
						encoding = content.getContentEncoding();
						// Split "type; charset=xyz" into mime type and encoding
						Matcher m = Pattern.compile("(.*);\\s+charset=(.*)").matcher(mimeType != null ? mimeType : "");
						if (m.matches()) {
							mimeType = m.group(1);
							encoding = m.group(2);
						}
					}

					InputStream responseStream = response.getContent();
					// The WebView reads the stream, and the map entry lets the connection be
					// closed afterwards.
					return responseStream != null ? new WebResourceResponse(mimeType, encoding, responseStream) : null;
				} catch (IOException e) {
					Logger.logMessage("WebPageOpenActivity", "IOException while processing request");
					return new WebResourceResponse(null, null, null);
				}
			} catch (CertificateException e) {
				Logger.logException("WebPageOpenActivity", "CertificateException when trying to obtain HttpClientHolder", e);
				return null;
			}
		}

		private void putResponseToMap(HttpResponse response) {
			String key = this.getRequestKey(response.getRequest().getUrl());
			synchronized (this.lock) {
				HttpResponse prev = this.responsesByKey.get(key);
				// A previous response under the same key is disconnected on the release thread.
				// After shutdown it is only replaced, because submit would throw.
				if (prev != null && !this.mReleaseExecutor.isShutdown()) {
					this.mReleaseExecutor.submit(new ReleaseConnectionRunnable(prev));
				}

				this.responsesByKey.put(key, response);
			}
		}

		private void removeResponse(String url) {
			synchronized (this.lock) {
				Uri uri = uriForString(url);
				String key = this.getRequestKey(uri);
				HttpResponse prev = this.responsesByKey.get(key);
				// An entry is removed only while the release executor still runs.
				if (prev != null && !this.mReleaseExecutor.isShutdown()) {
					this.mReleaseExecutor.submit(new ReleaseConnectionRunnable(prev));
					this.responsesByKey.remove(key);
				}

			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			currentUrl = url;
			Uri uri = uriForString(url);

			super.onPageFinished(view, url);

			// The match ignores query and fragment. Clearing history here means Back cannot return
			// to pages visited before the opened page finished.
			if (getRequestKey(uri).equals(getRequestKey(pageUri))) {
				pageLoaded = true;
				view.clearHistory();
			}
			// The finished page's connection is released.
			removeResponse(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);

			AccountVO account = WebPageOpenActivity.this.getAccountVO();
			// Credentials are supplied only for device hosts once the account has loaded.
			if (account != null && isDeviceHostName(host)) {
				handler.proceed(AuthorizationHeaders.buildUserName(account, true), account.apiKey);
			}

		}

		void releaseAllConnections() {
			this.mReleaseExecutor.submit(this.releaseAllRunnable);
		}

		@RequiresApi(21)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
			Uri url = webResourceRequest.getUrl();
			// Only device-host requests go through execute; returning null lets the WebView fetch
			// the URL itself.
			if (isDeviceHost(url)) {
				WebResourceResponse response = this.execute(url.toString());
				if (response != null) {
					return response;
				}
			}

			return null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Links to hosts outside the device set, which includes all links before hosts load,
			// open externally and do not load in the WebView.
			if (!isDeviceUrl(request.getUrl().toString())) {
				UrlLauncher.INSTANCE.openUrl(WebPageOpenActivity.this, request.getUrl().toString());
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, request);
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
			// The string overload follows the same device-only rule as the request overload above.
			if (isDeviceUrl(urlString)) {
				WebResourceResponse response = this.execute(urlString);
				if (response != null) {
					return response;
				}
			}

			return super.shouldInterceptRequest(view, urlString);
		}
	}

	/**
	 * Disconnects one replaced response on the release thread and logs a failure instead of
	 * throwing it.
	 */
	private static final class ReleaseConnectionRunnable implements Runnable {
		private final HttpResponse response;

		ReleaseConnectionRunnable(HttpResponse response) {
			this.response = response;
		}

		@Override
		public void run() {
			try {
				this.response.disconnect();
			} catch (IOException e) {
				Logger.logException("WebPageOpenActivity", "ReleaseConnectionRunnable: Failed disconnecting response", e);
			}

		}
	}
}
