package cern.nxcals.ds.importer.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Helpers shared by the importer's parts.
 */
public final class Utils {
    private Utils() {
        // Throws so that even a reflective call cannot create an instance.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Threads named by the format with their number, e.g. "nxcals-executor-%d" gives nxcals-executor-0, -1, ...
     */
    public static ThreadFactory createThreadFactory(String nameFormat) {
        // Numbering starts at 0; Guava formats the pattern once at build time, so a malformed
        // format fails here.
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).build();
    }
}
