/*
 * Lets a helper implement LifecycleCallbacks by overriding only some events. Every method here has
 * an empty body, keeps no state and calls nothing, so the order and thread of calls are whatever
 * the host gives. Overriding methods need not call super.
 */
package com.solnenix.jalvazo.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base for helpers registered as lifecycle callbacks; every event is a no-op, so subclasses
 * override only the events they need.
 */
public abstract class AttachableHelper implements LifecycleCallbacks {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAttach(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onDetach() {
    }
}
