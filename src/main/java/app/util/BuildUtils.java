/*
 * Runtime helpers: an emulator check on the hardware name reported by Build, and a null check that
 * returns its argument so it can wrap an expression.
 */
package app.util;

import android.os.Build;

public abstract class BuildUtils {

    public static boolean isEmulator() {
        // Trick for detecting emulator: hardware is goldfish
        return Build.HARDWARE.contains("goldfish");
    }

    public static <T> T requireNonNull(final T obj) {
        if (obj == null) {
            throw new NullPointerException("The value must not be null");
        }
        return obj;
    }
}
