package cern.nxcals.ds.importer.consumer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Carries the records of batches (B) from the producer to the consumer as entries (R).
 *
 * @param <T> a record
 * @param <B> a batch of records
 * @param <R> the channel's entry for one record
 */
public interface Channel<T, B, R> {
    /**
     * Puts every record of the batch, waiting for room. Returns one future per record, in the batch's order,
     * completed with the record when it is published, or exceptionally when its publication fails.
     */
    List<CompletableFuture<T>> send(B batch) throws InterruptedException;

    /**
     * The next entry, waiting for one.
     */
    R take() throws InterruptedException;
}
