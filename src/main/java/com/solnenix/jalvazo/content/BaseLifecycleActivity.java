/*
 * Activity base class that forwards each lifecycle event to registered LifecycleCallbacks through
 * a LifecycleCallbacksHelper, after the framework's own handling has run. Callbacks added late are
 * replayed the events the helper has recorded, and callbacks removed early are sent closing
 * events.
 */
package com.solnenix.jalvazo.content;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseLifecycleActivity extends AppCompatActivity {

    private final LifecycleCallbacksHelper mLifecycleCallbacksHelper = new LifecycleCallbacksHelper();

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLifecycleCallbacksHelper.dispatchActivityResult(requestCode, resultCode, data);
    }

    @CallSuper
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity has no attach step, so attach is sent from onCreate with the activity as the
        // Context; it must come first because dispatchCreate casts the current state to
        // AttachedState.
        mLifecycleCallbacksHelper.dispatchAttach(this);
        mLifecycleCallbacksHelper.dispatchCreate(savedInstanceState);
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroy is followed at once by detach, which mirrors a fragment's onDestroy followed by
        // onDetach.
        mLifecycleCallbacksHelper.dispatchDestroy();
        mLifecycleCallbacksHelper.dispatchDetach();
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();
        mLifecycleCallbacksHelper.dispatchPause();
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        mLifecycleCallbacksHelper.dispatchResume();
    }

    @CallSuper
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mLifecycleCallbacksHelper.dispatchSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    protected void onStart() {
        super.onStart();
        mLifecycleCallbacksHelper.dispatchStart();
    }

    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();
        mLifecycleCallbacksHelper.dispatchStop();
    }

    /**
     * A callback registered here immediately receives a replay of the events held in the helper's
     * current state chain.
     */
    protected final void registerLifecycleCallbacks(final LifecycleCallbacks callbacks) {
        mLifecycleCallbacksHelper.registerCallback(callbacks);
    }

    protected final void unregisterLifecycleCallbacks(final LifecycleCallbacks callbacks) {
        mLifecycleCallbacksHelper.unregisterCallback(callbacks);
    }

}
