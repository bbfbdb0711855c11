/*
 * Adds one throwable to another's suppressed list by calling Throwable's addSuppressed through a
 * Method found by reflection. A nested holder class looks up the methods once, when its fields are
 * first used. createHandler returns a new FallbackThreadLocalRandom.
 */
package app.util.throwable;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;

public abstract class ThrowableHelper {
    // Throwable's suppression methods, looked up by reflection
    private static final class SuppressedMethods {
        public static final SuppressedMethods INSTANCE = new SuppressedMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            // Class initialization is lazy, so this scan of Throwable's public methods runs on
            // first access; each field stays null when no method matches.
            Method suppressedMethod = null;
            Method getterMethod = null;
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(throwableMethods);
            int length = throwableMethods.length;
            for (int i = 0; i < length; i++) {
                Method candidate = throwableMethods[i];
                if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                    Class[] parameterTypes = candidate.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    // Matches only the overload taking exactly one Throwable; singleOrNull yields
                    // null for any other parameter count.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        suppressedMethod = candidate;
                        break;
                    }
                }
            }
            addSuppressedMethod = suppressedMethod;
            length = throwableMethods.length;
            for (int i2 = 0; i2 < length; i2++) {
                Method candidate = throwableMethods[i2];
                if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                    getterMethod = candidate;
                    break;
                }
            }
            getSuppressedMethod = getterMethod;
        }
    }

    public Random createHandler() {
        return new FallbackThreadLocalRandom();
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method addSuppressedMethod = SuppressedMethods.addSuppressedMethod;
            // When no method was found, the call does nothing and the exception is not recorded.
            if (addSuppressedMethod != null) {
                addSuppressedMethod.invoke(cause, new Object[]{exception});
            }
        } catch (Throwable thrown) {
            // Any failure, including a null argument or the InvocationTargetException that
            // reflection wraps around an error inside the call, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchecked and unwrapped
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and even a checked throwable propagates as
        // is.
        throw (T) thrown;
    }
}
