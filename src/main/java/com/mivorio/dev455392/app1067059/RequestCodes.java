/*
 * Hands out increasing request codes, unique within the process, from a shared atomic counter, so
 * each PendingIntent built with one stays distinct.
 */
package com.mivorio.dev455392.app1067059;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent whose request code and intent match an
 * earlier one is that earlier one, extras and all, so each call hands out a code not used before.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
