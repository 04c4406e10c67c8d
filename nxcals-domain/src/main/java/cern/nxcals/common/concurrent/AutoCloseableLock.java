package cern.nxcals.common.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock for a try-with-resources block: taken on creation, released on close.
 */
public final class AutoCloseableLock implements AutoCloseable {
    private final Lock lock;

    private AutoCloseableLock(Lock lock) {
        this.lock = lock;
        // The lock is taken in the constructor, so create this in the try-with-resources header to
        // have close run on every exit. It blocks until the lock is free.
        lock.lock();
    }

    public static AutoCloseableLock getFor(Lock lock) {
        return new AutoCloseableLock(lock);
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
