/*
 * Shadows GoogleApiAvailability so that its availability check reports ConnectionResult.SUCCESS
 * for any context.
 */
package com.solnenix.jalvazo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone has Google Play services, which the camera screen asks for. Registered for every test
 * (robolectric.properties): a test naming its own shadows would run in a second sandbox, whose
 * TestApp would start a second set of stand-ins and repoint the settings at them.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Code that checks this result therefore always takes the path where Play services are
        // present.
        return ConnectionResult.SUCCESS;
    }
}
