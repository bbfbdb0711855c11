/*
 * Kotlin Random backed by ThreadLocalRandom, looked up on each getImpl call so every thread draws
 * from its own generator without contention.
 */
package app.random;

import kotlin.random.AbstractPlatformRandom;
import kotlin.jvm.internal.Intrinsics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(random, "current(...)");
        return random;
    }
}
