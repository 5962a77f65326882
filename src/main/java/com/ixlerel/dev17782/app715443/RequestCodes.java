/*
 * Hands out request codes from one atomic counter shared by every thread in the process, so
 * concurrent callers still get distinct values.
 */
package com.ixlerel.dev17782.app715443;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so that two of them never replace
 * each other.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first code handed out is 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
