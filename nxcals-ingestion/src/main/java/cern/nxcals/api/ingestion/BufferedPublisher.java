/*
 * Publishes values asynchronously through a buffer. The constructor starts the reader with the
 * flushing period, publishAsync returns a future at once and runs the writer on the given
 * executor, and close closes the reader. DelayedMessage holds one pending record with its future
 * and expiry time, and implements Delayed so that messages can be timed and ordered by expiry.
 * EntityData holds the record's encoded keys and a deferred entity lookup.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;

@Slf4j
class BufferedPublisher<V> implements Publisher<V> {

    private final BufferWriter<V> writer;
    private final BufferReader reader;

    BufferedPublisher(BufferWriter<V> writer, BufferReader reader,
            Duration flushingPeriod) {
        this.writer = writer;
        this.reader = reader;
        // The reader is started during construction, before any value can be published.
        this.reader.start(flushingPeriod);
    }

    @Override
    public CompletableFuture<Result> publishAsync(@NonNull V value, @NonNull Executor executor) {
        CompletableFuture<Result> result = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                writer.put(value, result, executor);
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Value
    @NonFinal
    @Builder(toBuilder = true)
    static class EntityData {
        @NonNull
        String entityKey;
        @NonNull
        String partitionKey;
        @NonNull
        String schemaKey;
        @NonNull
        Long time;
        @NonNull
        Supplier<Entity> entityMaker;

    }

    @Value
    @NonFinal
    @Builder(toBuilder = true)
    @ToString(of = "entityData")
    static class DelayedMessage implements Delayed {

        @NonNull
        CompletableFuture<Result> result;
        @NonNull
        Clock clock;
        @NonNull
        ImmutableData data;
        long expiredAt;
        @NonNull
        Executor executor;
        @NonNull
        EntityData entityData;

        @Override public long getDelay(TimeUnit unit) {
            // The delay is positive while the message waits and zero or negative once it has
            // expired: expiredAt 1500 at clock 1200 gives 300 ms.
            long diff = expiredAt - clock.millis();
            return unit.convert(diff, TimeUnit.MILLISECONDS);
        }

        @Override public int compareTo(@NonNull Delayed other) {
            // The other value must be a DelayedMessage. The long difference is clamped to int
            // range, so very large gaps keep their sign instead of overflowing.
            return Ints.saturatedCast(expiredAt - ((DelayedMessage) other).expiredAt);
        }

        void completeExceptionally(Throwable t) {
            result.completeExceptionally(t);
        }

        void complete(Result r) {
            result.complete(r);
        }
    }


}
