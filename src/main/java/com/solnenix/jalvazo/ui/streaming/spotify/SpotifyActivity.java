/*
 * Runs a two-button screen backed by SpotifyViewModel, and acts as the view model's AppChecker for
 * package lookups. In onCreate it registers the view model as a lifecycle observer and gives it a
 * weak reference to this activity. It then binds the buttons and observes two streams. Clicks
 * become destinations in the view model, and the activity turns each destination into a launch
 * through StoreLauncher. The installed flag in the state changes the open button's label.
 */
package com.solnenix.jalvazo.ui.streaming.spotify;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelLazy;

import com.solnenix.jalvazo.R;

import app.events.EventObserver;

import java.lang.ref.WeakReference;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;

import app.util.StoreLauncher;

public final class SpotifyActivity extends AppCompatActivity implements SpotifyViewModel.AppChecker {

    /**
     * The view model is built on the first getValue call, using this activity's store, its default
     * factory and its default extras; it is kept in the activity's ViewModelStore.
     */
    private final Lazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(SpotifyViewModel.class), new ViewModelStoreProvider(this), new ActivityFactoryProvider(this), new CreationExtrasProvider(null, this));

    private final SpotifyViewModel getViewModel() {
        return (SpotifyViewModel) viewModel.getValue();
    }

    private final void observeState() {
        // Observing with this activity as owner makes delivery follow the activity's lifecycle;
        // each Boolean updates the open button's label.
        getViewModel().getStateLiveData().observe(this, new FunctionObserver(new Function1<Boolean, Unit>() {
            @Override
            public final Unit invoke(Boolean installed) {
                return updateConnectButton(SpotifyActivity.this, installed);
            }
        }));
    }

    private final void observeDestinations() {
        // Each value from the destinations stream is cast to SpotifyDestination and handled by
        // handleDestination.
        getViewModel().getDestinations().observe(this, new EventObserver(new Function1<Object, Object>() {
            @Override
            public final Object invoke(Object destination) {
                return SpotifyActivity.handleDestination(SpotifyActivity.this, (SpotifyDestination)destination);
            }
        }));
    }

    /**
     * An app destination opens its package with its schema URI; a connect page opens its URL.
     */
    private static final Unit handleDestination(SpotifyActivity spotifyActivity, SpotifyDestination spotifyDestination) {
        if(spotifyDestination instanceof SpotifyDestination.SpotifyApp) {
            StoreLauncher.INSTANCE.openPackageWithUrl(spotifyActivity, ((SpotifyDestination.SpotifyApp)spotifyDestination).getPackage(), ((SpotifyDestination.SpotifyApp)spotifyDestination).getSchema());
        }
        else if(spotifyDestination instanceof SpotifyDestination.SpotifyConnectPage) {
            // The third argument is left at its default value (mask 4)
            StoreLauncher.openUrl$default(StoreLauncher.INSTANCE, spotifyActivity, ((SpotifyDestination.SpotifyConnectPage)spotifyDestination).getUrl(), 0, 4, null);
        }
        else {
            // Reached for a null destination or for any subclass other than the two handled above.
            throw new NoWhenBranchMatchedException();
        }

        return Unit.INSTANCE;
    }

    private final void bindClickListeners() {
        // findViewById needs setContentView to have run first, which onCreate ensures.
        AppCompatButton button = (AppCompatButton)this.findViewById(R.id.button_open_app);
        button.setOnClickListener((View view) -> SpotifyActivity.onOpenAppClicked(SpotifyActivity.this, view));
        ((AppCompatTextView)this.findViewById(R.id.button_connect_with_spotify)).setOnClickListener((View view) -> SpotifyActivity.onConnectClicked(SpotifyActivity.this, view));
    }

    private static final void onOpenAppClicked(SpotifyActivity activity, View view) {
        activity.getViewModel().openSpotifyApp();
    }

    private static final void onConnectClicked(SpotifyActivity activity, View view) {
        activity.getViewModel().connectSpotify();
    }

    /**
     * A true value shows the open-app label and false shows the download label; the same button
     * always calls openSpotifyApp when clicked.
     */
    private static final Unit updateConnectButton(SpotifyActivity spotifyActivity, Boolean installed) {
        View view = spotifyActivity.findViewById(R.id.button_open_app);
        ((AppCompatButton)view).setText(installed.booleanValue() ? spotifyActivity.getString(R.string.spotify_open_spotify) : spotifyActivity.getString(R.string.spotify_download_spotify));
        return Unit.INSTANCE;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.streaming_spotify_activity);
        // Registering here makes the view model's onResume re-check the install state each time
        // this screen resumes.
        this.getLifecycle().addObserver(this.getViewModel());
        // This must come before observeState: the state value is created lazily on first access
        // and reads activityRef. Done in the other order, the first value would be false even when
        // the package is installed.
        this.getViewModel().setActivityRef(new WeakReference(this));
        this.bindClickListeners();
        this.observeDestinations();
        this.observeState();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addObserver in onCreate.
        this.getLifecycle().removeObserver(this.getViewModel());
        super.onDestroy();
    }

    @Override  // com.solnenix.jalvazo.ui.streaming.spotify.SpotifyViewModel$AppChecker
    public boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 request only the basic package info; a missing package throws
            // NameNotFoundException, which maps to false.
            this.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException unused_ex) {
            return false;
        }
    }
}
