/*
 * Hands out process-wide unique ints counting up from 1. AtomicInteger keeps concurrent callers
 * from getting the same value.
 */
package com.obratix.ostsinetroncintayanghilang;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents and ids for notifications, a new one on each call.
 */
final class NotificationIds {

    private static final AtomicInteger LAST = new AtomicInteger();

    private NotificationIds() {
    }

    static int nextId() {
        return LAST.incrementAndGet();
    }
}
