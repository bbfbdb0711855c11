/*
 * Shows a screen that plays a bundled HTML video in a WebView and offers a buy button that opens
 * STORE_URI with an ACTION_VIEW intent. The activity installs itself as the layout inflater
 * factory before super.onCreate, and its onCreateView falls back to the AppCompat delegate when
 * the framework creates nothing. The buy button is made unclickable while the external activity
 * launches. It becomes clickable again in onStart, or right away if no app can handle the intent.
 * The activity also reports its screen name and, when the navigation drawer fragment is shown,
 * sets that fragment's navigation id to -4.
 */
package com.solnenix.jalvazo.ui.device.get;

import app.util.ToastHelper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.FragmentCallbacks;
import com.solnenix.jalvazo.ui.NavigationDrawerFragment;

public final class GetJalvaZoActivity extends BaseActivity implements FragmentCallbacks {
  /**
   * Assigned once in the static initializer at the end of the class.
   */
  private static final Uri STORE_URI;

  private DrawerLayout drawerLayout;
  private View buyButton;
  private WebView webView;
  /**
   * Checks the view id, so only a click on buy_button opens the store.
   */
  private final View.OnClickListener buyClickListener =
      new View.OnClickListener() {
        public void onClick(View view) {
          if (view.getId() == R.id.buy_button) {
            GetJalvaZoActivity.this.openStore(view);
          }
        }
      };

  private View createAppCompatView(View parent, String tag, Context context, AttributeSet attrs) {
    AppCompatDelegate delegate = getDelegate();
    return delegate.createView(parent, tag, context, attrs);
  }

  private void setUpToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  void openStore(View view) {
    Intent intent = new Intent("android.intent.action.VIEW", STORE_URI);

    try {
      // Disabled before launching, so repeated taps cannot start the store several times; onStart
      // re-enables it when the user comes back.
      view.setClickable(false);
      startActivity(intent);
    } catch (ActivityNotFoundException error) {
      // No activity could handle the URI, so the button is enabled again and the user is shown an
      // error toast instead.
      view.setClickable(true);
      ToastHelper.getInstance().showToast(getApplicationContext(), R.string.error_no_app_to_open, 0);
      return;
    }
  }

  @Override
  public boolean closeNavigationDrawer() {
    if (drawerLayout != null) {
      // Reads the open state before closing, so the caller learns whether a drawer was actually
      // dismissed; closeDrawers closes every drawer, not only the one checked.
      boolean opened = drawerLayout.isDrawerOpen(8388611);
      drawerLayout.closeDrawers();
      return opened;
    }

    return false;
  }

  @Override
  public String getGAScreenName() {
    return "Get JalvaZo";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so that this activity is the inflater's factory and the
    // onCreateView override below takes part in all later inflation, including setContentView.
    getLayoutInflater().setFactory(this);
    super.onCreate(savedInstanceState);
    setVolumeControlStream(3);
    setContentView(R.layout.activity_get_jalvazo);
    setUpToolbar();
    drawerLayout = findViewById(R.id.drawer_layout);

    buyButton = findViewById(R.id.buy_button);
    buyButton.setOnClickListener(buyClickListener);

    webView = findViewById(R.id.web_view);
    WebSettings settings = webView.getSettings();
    // Scripts are enabled for the local HTML asset that onStart loads into this view.
    settings.setJavaScriptEnabled(true);
    settings.setUseWideViewPort(false);
  }

  @Override
  public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
    // When the framework returns null, the AppCompat delegate builds the view, so AppCompat
    // widgets are still produced for names it recognises.
    View view = super.onCreateView(parent, name, context, attrs);

    if (view != null) {
      return view;
    } else {
      return this.createAppCompatView(parent, name, context, attrs);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    buyButton.setClickable(true);
    // The page is loaded again on every start, so the video restarts after the activity returns to
    // the foreground.
    webView.loadUrl("file:///android_asset/get_jalvazo_video.html");
  }

  @Override
  public void onFragmentShown(Fragment fragment) {
    if (fragment instanceof NavigationDrawerFragment) {
      ((NavigationDrawerFragment) fragment).setNavigationId(-4L);
    }
  }

  @Override
  public void onFragmentHidden(Fragment fragment) {}

  static {
    STORE_URI = Uri.parse("http://store.example");
  }
}
