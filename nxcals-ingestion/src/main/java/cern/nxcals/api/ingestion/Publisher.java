package cern.nxcals.api.ingestion;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * Sends records of type V to the service. Each record's future completes when the record is
 * stored, or exceptionally when it is refused.
 */
public interface Publisher<V> extends Closeable {
    /**
     * Waits for the publication; a refused record throws its cause.
     */
    default Result publish(V value) {
        try {
            return publishAsync(value).join();
        } catch (CompletionException e) {
            // A runtime cause is rethrown unwrapped; any other cause stays wrapped in the
            // CompletionException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
        }
    }

    default CompletableFuture<Result> publishAsync(V value) {
        // Futures complete on the common pool unless an executor is given.
        return publishAsync(value, ForkJoinPool.commonPool());
    }

    CompletableFuture<Result> publishAsync(V value, Executor executor);
}
