package app.util;

import java.util.Random;

/**
 * Holds a lazily created shared Random instance.
 */
public abstract class RandomHolder {
    private static Random random;

    /**
     * Returns Random instance
     *
     * @return a single instance of Random
     */
    public static Random getRandom() {
        // Created on the first call and reused afterwards.
        if(random == null) {
            random = new Random();
        }
        return random;
    }
}
