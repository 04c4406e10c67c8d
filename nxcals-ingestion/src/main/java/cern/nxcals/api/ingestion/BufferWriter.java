/*
 * Checks each published value and queues it for delayed sending. put converts the value with the
 * helper's converter and rejects records with too many entries or a bad time. A valid record is
 * wrapped, with the caller's future, its executor and its encoded keys, in a DelayedMessage that
 * expires bufferTime from now, and pushed onto the buffer. A rejection completes the caller's
 * future exceptionally instead of throwing.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
class BufferWriter<V> {
    private final Buffer<BufferedPublisher.DelayedMessage> buffer;
    private final PublisherHelper<V> helper;
    private final Duration bufferTime;
    private final Clock clock;

    void put(@NonNull V value, @NonNull CompletableFuture<Result> result, @NonNull Executor executor) {
        ImmutableData data = helper.getConverter().apply(value);

        // The limit is strict: a record with exactly 1000 entries passes, while one with 1001
        // fails before any encoding work is done.
        if (data.getEntryCount() > 1000) {
            result.completeExceptionally(new IllegalRecordRuntimeException(
                    "Record has " + data.getEntryCount() + " fields with limit of " +
                            1000 + ". This large number of fields " +
                            "cannot be processes with Spark at extraction. Please re-model your data."));
            return;
        }

        Long timestamp = helper.getEncoder().encodeTimeKeyValues(data);
        // A null or zero time is rejected as well as a negative one, so only times of at least 1
        // reach the buffer.
        if (timestamp != null && timestamp > 0) {
            BufferedPublisher.EntityData entityData = entityDataOf(data, timestamp);

            // expiredAt is an absolute time in milliseconds: with the clock at 1000 and a 500 ms
            // bufferTime, it is 1500.
            BufferedPublisher.DelayedMessage msg = BufferedPublisher.DelayedMessage.builder()
                    .result(result)
                    .clock(clock)
                    .data(data)
                    .expiredAt(clock.millis() + bufferTime.toMillis())
                    .executor(executor)
                    .entityData(entityData)
                    .build();
            buffer.push(msg);

        } else {
            result.completeExceptionally(new IllegalRecordRuntimeException(
                    "Illegal record timestamp for record=" + data.toString(10) + " system id=" + helper.getSystemId()
                            + " timestamp=" + timestamp));
        }
    }

    private BufferedPublisher.EntityData entityDataOf(ImmutableData record, Long timestamp) {
        String schemaKey = helper.getEncoder().encodeRecordFieldDefinitions(record);
        KeyValues entityKey = helper.getEncoder().encodeEntityKeyValues(record);
        KeyValues partitionKey = helper.getEncoder().encodePartitionKeyValues(record);

        // The entity lookup is deferred. findOrCreateEntityFor runs only when the supplier's get
        // is called, and it uses the keys captured here.
        Supplier<Entity> entitySupplier = () -> helper.getEntityService()
                .findOrCreateEntityFor(helper.getSystemId(), entityKey, partitionKey, schemaKey, timestamp);

        return new BufferedPublisher.EntityData(entityKey.toString(),
                partitionKey.toString(), schemaKey, timestamp, entitySupplier);
    }
}
