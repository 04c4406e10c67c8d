/*
 * Defers a supplier's call to the first get and returns the stored result after that, with
 * double-checked locking on a volatile field.
 */
package cern.nxcals.common.utils;

import java.util.function.Supplier;

/**
 * A value computed on the first get and kept.
 */
public class Lazy<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private volatile T value;

    public Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        // A null result is not kept, so a supplier that returns null runs again on every get.
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = supplier.get();
                }
            }
        }
        return value;
    }
}
