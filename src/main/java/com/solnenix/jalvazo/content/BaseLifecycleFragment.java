/*
 * Fragment base class that forwards its lifecycle events, including attach and detach, to
 * registered LifecycleCallbacks through a LifecycleCallbacksHelper once the framework's handling
 * returns. Registering and unregistering replay past events or send closing events, as the
 * helper's current state dictates.
 */
package com.solnenix.jalvazo.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseLifecycleFragment extends Fragment {

    private final LifecycleCallbacksHelper mLifecycleCallbacksHelper = new LifecycleCallbacksHelper();

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLifecycleCallbacksHelper.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Attach carries the Context the fragment was attached to and starts a new state chain, so
        // onAttach must run before onCreate for the cast in dispatchCreate to succeed; the
        // fragment lifecycle orders them that way.
        mLifecycleCallbacksHelper.dispatchAttach(context);
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycleCallbacksHelper.dispatchCreate(savedInstanceState);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike in the activity, destroy and detach are separate here; between them the helper
        // holds the destroyed state, so a callback removed in that window is sent only onDetach.
        mLifecycleCallbacksHelper.dispatchDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLifecycleCallbacksHelper.dispatchDetach();
    }

    @CallSuper
    @Override
    public void onPause() {

        super.onPause();
        mLifecycleCallbacksHelper.dispatchPause();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        mLifecycleCallbacksHelper.dispatchResume();
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mLifecycleCallbacksHelper.dispatchSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        mLifecycleCallbacksHelper.dispatchStart();
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();
        mLifecycleCallbacksHelper.dispatchStop();
    }

    /**
     * Registering the same callback twice is ignored, and the duplicate add triggers no replay.
     */
    protected final void registerLifecycleCallbacks(final LifecycleCallbacks callbacks) {
        mLifecycleCallbacksHelper.registerCallback(callbacks);
    }

    protected final void unregisterLifecycleCallbacks(final LifecycleCallbacks callbacks) {
        mLifecycleCallbacksHelper.unregisterCallback(callbacks);
    }

}
