package com.EvteVex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first id is 1, and each call gives a different value until the counter passes
        // Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
