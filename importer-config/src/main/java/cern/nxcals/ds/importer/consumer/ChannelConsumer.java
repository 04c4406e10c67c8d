/*
 * Runs one loop on a private single thread from construction until destruction. While the
 * publishing executor's queue reports room, the loop takes the next channel entry and publishes it
 * asynchronously. The outcome completes the entry's future on the handler pool, and that future is
 * what a sender waits on.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.ingestion.Publisher;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Takes the records off the channel on its own thread and publishes each on the publishing executor
 * (nxcalsExecutor), taking only while the executor's queue has room; the publication results complete the records
 * on the handler executor.
 */
@Component
@Slf4j
public class ChannelConsumer {
    /**
     * Poll interval while the publishing executor's queue is full.
     */
    private static final long FULL_QUEUE_WAIT_MILLIS = 10;
    private final Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel;
    private final Publisher<ImmutableData> publisher;
    private final ExecutorService nxcalsExecutor;
    private final ExecutorService nxcalsHandler;
    private final Supplier<Integer> remainingSize;
    private final ExecutorService consumer = Executors.newSingleThreadExecutor(
            Utils.createThreadFactory("nxcals-consumer-%d"));

    public ChannelConsumer(Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel,
            Publisher<ImmutableData> publisher, @Qualifier("nxcalsExecutor") ExecutorService nxcalsExecutor,
            @Qualifier("nxcalsHandler") ExecutorService nxcalsHandler,
            @Qualifier("nxcalsExecutorQueueRemainingSizeSupplier") Supplier<Integer> remainingSize) {
        this.channel = channel;
        this.publisher = publisher;
        this.nxcalsExecutor = nxcalsExecutor;
        this.nxcalsHandler = nxcalsHandler;
        this.remainingSize = remainingSize;
    }

    @PostConstruct
    public void start() {
        // Starts after injection, so the loop never sees unset fields.
        consumer.execute(this::consume);
    }

    @PreDestroy
    public void stop() throws InterruptedException {
        // shutdownNow interrupts the loop, whether it is sleeping or blocked in take, and then
        // waits up to a minute for it to end.
        consumer.shutdownNow();
        consumer.awaitTermination(1, TimeUnit.MINUTES);
    }

    private void consume() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // A full executor queue leaves records in the channel, so a bounded channel makes
                // senders wait instead of adding more work to the executor.
                if (remainingSize.get() <= 0) {
                    Thread.sleep(FULL_QUEUE_WAIT_MILLIS);
                } else {
                    publish(channel.take());
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which the exception cleared, before the loop exits.
            Thread.currentThread().interrupt();
        }
        log.info("Stopped taking records from the channel");
    }

    private void publish(BatchRecordDataX entry) {
        try {
            // Completing on nxcalsHandler keeps the senders' dependent actions off the publishing
            // threads.
            publisher.publishAsync(entry.getData(), nxcalsExecutor)
                    .whenCompleteAsync((result, error) -> entry.done(error), nxcalsHandler);
        } catch (RuntimeException e) {
            log.error("Cannot publish record of batch {}", entry.getBatchId(), e);
            entry.done(e);
        }
    }
}
