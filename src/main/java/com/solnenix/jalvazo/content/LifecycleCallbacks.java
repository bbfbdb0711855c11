/*
 * Declares the host lifecycle events a helper can receive, matching the Android activity and
 * fragment callbacks by name and arguments. AttachableHelper gives each of the ten an empty body,
 * so helpers need not implement them all.
 */
package com.solnenix.jalvazo.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lifecycle events forwarded by BaseLifecycleActivity and BaseLifecycleFragment to registered
 * callbacks, on the main thread.
 */
public interface LifecycleCallbacks {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onAttach(Context context);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onSaveInstanceState(Bundle outState);

    void onPause();

    void onStop();

    void onDestroy();

    void onDetach();
}
