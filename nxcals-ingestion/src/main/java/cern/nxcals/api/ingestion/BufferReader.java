package cern.nxcals.api.ingestion;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.ingestion.BufferedPublisher.DelayedMessage;
import cern.nxcals.api.ingestion.BufferedPublisher.EntityData;

import java.io.Closeable;
import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Every flushing period, takes the expired messages of the buffer and sends them: the entity of each
 * group of messages with the same entity, partition and schema keys is resolved once (for the
 * group's earliest timestamp), then each message is sent with it. Each message's future completes,
 * on the message's executor, with the sink's result or the failure of its entity or its sending.
 */
@Slf4j
class BufferReader implements Closeable {
    private final Buffer<DelayedMessage> buffer;
    private final DataSink<RecordData, DefaultCallback> dataSink;
    /**
     * A daemon thread does not keep the JVM alive; close still sends what is held.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nxcals-buffer-reader");
        thread.setDaemon(true);
        return thread;
    });

    BufferReader(Buffer<DelayedMessage> buffer, DataSink<RecordData, DefaultCallback> dataSink) {
        this.buffer = buffer;
        this.dataSink = dataSink;
    }

    void start(Duration flushingPeriod) {
        long period = flushingPeriod.toMillis();
        // With a fixed delay, a slow flush postpones the next one instead of overlapping it. The
        // first flush comes after one period.
        scheduler.scheduleWithFixedDelay(() -> flush(buffer.drainExpired()), period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the periodic flushing, sends every message still held (expired or not) and closes the sink.
     */
    @Override
    public void close() {
        scheduler.shutdown();
        try {
            // Waits for a running flush so it does not race with drainAll below. After one minute,
            // close goes on anyway.
            scheduler.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set but still sends the held messages.
            Thread.currentThread().interrupt();
        }
        flush(buffer.drainAll());
        // The sink is closed only after the last messages have been handed to it.
        dataSink.close();
    }

    private void flush(List<DelayedMessage> messages) {
        // A record compares all three keys. LinkedHashMap keeps groups in the order of their first
        // message.
        record Group(String entityKey, String partitionKey, String schemaKey) {
        }
        messages.stream().collect(Collectors.groupingBy(message -> {
            EntityData data = message.getEntityData();
            return new Group(data.getEntityKey(), data.getPartitionKey(), data.getSchemaKey());
        }, LinkedHashMap::new, Collectors.toList())).values().forEach(this::send);
    }

    private void send(List<DelayedMessage> group) {
        Entity entity;
        try {
            // Groups are never empty, so orElseThrow does not fire. The entity maker is called
            // once, for the earliest time in the group.
            entity = group.stream().map(DelayedMessage::getEntityData).min(Comparator.comparing(EntityData::getTime))
                    .orElseThrow().getEntityMaker().get();
        } catch (Exception e) {
            log.warn("Cannot resolve the entity of {} buffered records", group.size(), e);
            // Every message of the group fails with the same exception.
            group.forEach(message -> complete(message, null, e));
            return;
        }
        for (DelayedMessage message : group) {
            try {
                dataSink.send(new RecordData(entity, message.getData(), message.getEntityData().getTime()),
                        (result, exception) -> complete(message, result, exception));
            } catch (Exception e) {
                complete(message, null, e);
            }
        }
    }

    private static void complete(DelayedMessage message, Result result, Exception exception) {
        Runnable completion = () -> {
            if (exception != null) {
                message.completeExceptionally(exception);
            } else {
                message.complete(result);
            }
        };
        try {
            // Callers' continuations then run on their executor, not on this thread or the sink's.
            // If the executor rejects the task, the future is still completed here.
            message.getExecutor().execute(completion);
        } catch (RejectedExecutionException e) {
            completion.run();
        }
    }
}
