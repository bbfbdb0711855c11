/*
 * Base activity that hosts a WebView inside a ViewAnimator, with a loading indicator, and waits
 * for the account to load through BaseAccountActivity. Views are built in onCreate, and the
 * WebView is reached only through WebViewWrapper. BaseWebViewClient switches the animator to child
 * 0 when the first page starts and to child 1 when any page finishes. After the first finish,
 * later loads show only the progress bar. Back steps through the WebView history before leaving
 * the activity.
 */
package com.solnenix.jalvazo.ui;

import app.util.BuildUtils;
import app.util.ViewUtils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;

public abstract class WebViewActivity extends BaseAccountActivity {

	private WebViewWrapper webViewWrapper;

	private ViewAnimator contentAnimator;

	private View loadingView;

	/**
	 * True until the first page finishes, and never set back to true.
	 */
	private boolean loading = true;

	private void initViews() {
		setContentView(R.layout.activity_web_view);
		contentAnimator = (ViewAnimator) findViewById(R.id.content_animator);
		loadingView = findViewById(R.id.progress_bar);

		// Fails at once if the layout lacks the web view.
		webViewWrapper = new WebViewWrapper(BuildUtils.requireNonNull((android.webkit.WebView) findViewById(R.id.web_view)));
		// The default client; subclasses replace it after super.onCreate returns, and the
		// replacement should extend BaseWebViewClient to keep this loading behavior.
		webViewWrapper.setWebViewClient(new WebViewActivity.BaseWebViewClient());
	}

	protected final WebViewActivity.WebViewWrapper getWebViewWrapper() {
		return webViewWrapper;
	}

	protected final void loadUrl2(String url) {
		webViewWrapper.webView.loadUrl(url);
	}

	protected final void markLoaded() {
		loading = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KEYCODE_BACK; Back goes to the previous WebView page while there is one,
		// and the event is consumed.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == 4 && webViewWrapper.webView.canGoBack()) {
			webViewWrapper.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public static final class WebViewWrapper {
		private final WebView webView;

		WebViewWrapper(final WebView webView) {
			this.webView = webView;
		}

		public void clearCache(boolean includeDiskFiles) {
			webView.clearCache(includeDiskFiles);
		}

		public WebSettings getSettings() {
			return webView.getSettings();
		}

		public ViewTreeObserver getViewTreeObserver() {
			return webView.getViewTreeObserver();
		}

		public int getWidth() {
			return webView.getWidth();
		}

		public void setHttpAuth(String host, String realm, String username, String password) {
			webView.setHttpAuthUsernamePassword(host, realm, username, password);
		}

		public void setInitialScale(int scale) {
			webView.setInitialScale(scale);
		}

		public void setJavaScriptEnabled2(boolean flag) {
			webView.getSettings().setJavaScriptEnabled(flag);
		}

		public void setWebViewClient(BaseWebViewClient baseWebViewClient) {
			webView.setWebViewClient(baseWebViewClient);
		}
	}

	public class BaseWebViewClient extends WebViewClient {
		protected BaseWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			markLoaded();
			// Hides the progress bar and switches the animator to child 1;
			// setDisplayedChildIfChanged is called only with an index.
			loadingView.setVisibility(View.GONE);
			ViewUtils.setDisplayedChildIfChanged(contentAnimator, 1);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The first load switches the animator to child 0, while later loads keep the current
			// child and show the progress bar.
			if (WebViewActivity.this.loading) {
				ViewUtils.setDisplayedChildIfChanged(contentAnimator, 0);
			} else {
				loadingView.setVisibility(View.VISIBLE);
			}

		}
	}
}
