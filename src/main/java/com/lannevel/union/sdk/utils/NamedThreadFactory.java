/*
 * Thread factory that gives each thread a numbered name so pool threads can be told apart.
 */
package com.lannevel.union.sdk.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes with the given name and a number, e.g. reward_backup-1.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger number = new AtomicInteger(1);
    private final String name;

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement is atomic and starts at 1, so concurrent calls still get distinct names:
        // "x-1", then "x-2".
        return new Thread(runnable, name + "-" + number.getAndIncrement());
    }
}
