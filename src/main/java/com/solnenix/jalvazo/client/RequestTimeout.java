/*
 * Named request timeouts, each holding milliseconds in timeout; ULTRA_LONG is five minutes
 * converted to 300000, the largest value.
 */
package com.solnenix.jalvazo.client;

import java.util.concurrent.TimeUnit;

public enum RequestTimeout {
    DEFAULT(60000),
    LONG(80000),
    JALVAZO_DEFAULT(60000),
    JALVAZO_FAST(5000),
    JALVAZO_ULTRA_FAST(1200),
    JALVAZO_LONG(160000),
    ULTRA_LONG((int) TimeUnit.MINUTES.toMillis(5));

    public final int timeout;

    private RequestTimeout(int i) {
        this.timeout = i;
    }
}
