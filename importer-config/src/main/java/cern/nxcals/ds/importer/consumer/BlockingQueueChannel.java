/*
 * Wraps each record of a batch in a BatchRecordDataX that carries the batch id, and hands its
 * future back to the sender. The consumer takes the entries one at a time.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchDataX;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;

/**
 * A channel over a blocking queue: a bounded queue makes senders wait while it is full.
 */
public class BlockingQueueChannel implements Channel<ImmutableData, BatchDataX, BatchRecordDataX> {
    private final BlockingQueue<BatchRecordDataX> queue;

    public BlockingQueueChannel(BlockingQueue<BatchRecordDataX> queue) {
        this.queue = Objects.requireNonNull(queue);
    }

    @Override
    public List<CompletableFuture<ImmutableData>> send(BatchDataX batch) throws InterruptedException {
        List<CompletableFuture<ImmutableData>> results = new ArrayList<>(batch.getData().size());
        for (ImmutableData data : batch.getData()) {
            BatchRecordDataX entry = new BatchRecordDataX(batch.getId(), data);
            // Futures are collected before each put, in the batch's order. An interrupt part way
            // through leaves the records already put in the queue and throws before the list is
            // returned.
            results.add(entry.getResult());
            queue.put(entry);
        }
        return results;
    }

    @Override
    public BatchRecordDataX take() throws InterruptedException {
        return queue.take();
    }
}
