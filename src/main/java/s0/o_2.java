package s0;

import android.content.Context;

import j0.k_2;

import java.security.MessageDigest;

import m0.c_2;

public final class o_2 implements k_2 {
    /**
     * There is one shared instance. The private constructor blocks others, so the cast in c()
     * always succeeds.
     */
    private static final k_2 b = new o_2();

    public static o_2 c() {
        return (o_2) b;
    }

    private o_2() {
    }

    // Hands the resource back unchanged.
    @Override
    public c_2 b(Context context, c_2 resource, int outWidth, int outHeight) {
        return resource;
    }

    // Stateless, so nothing is added to the key.
    @Override
    public void a(MessageDigest messageDigest) {
    }
}
