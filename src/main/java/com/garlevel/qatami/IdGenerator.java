package com.garlevel.qatami;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, e.g. for PendingIntents that must not replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
