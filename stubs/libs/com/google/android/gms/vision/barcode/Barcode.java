/*
 * Stand-in for the unserved play-services-vision library (com.google.android.gms:play-services-vision):
 * only the members the app calls.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    /** Barcode value as it was encoded. */
    public String rawValue;
}
