/*
 * One shared atomic counter: each call, from any thread, gets the next value up, so the first call
 * returns 2.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that differ within one run of the app, for PendingIntent request codes. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
