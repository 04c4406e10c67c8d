/*
 * Converts each published value into a record on a caller-supplied executor, then checks the
 * record's field count and timestamp, resolves the entity it belongs to, and hands it to the data
 * sink. The returned future completes from the sink's callback. The converter, encoder, entity
 * service, sink and system id all come from the one helper. Failures inside the task complete the
 * future exceptionally instead of being thrown to the caller. close shuts the helper's sink.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.common.SystemFields;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * <code>PublisherImpl</code> is designed to send (publish) data to the server.
 *
 * @param <V> the type of the published values
 *
 */
@Slf4j
class PublisherImpl<V> implements Publisher<V> {

    @NonNull
    private final PublisherHelper<V> helper;

    @Override
    public void close() {
        helper.getDataSink().close();
    }

    @Override
    public CompletableFuture<Result> publishAsync(V value, Executor executor) {
        // Both null checks run on the calling thread, so a null executor or value throws at once
        // rather than failing the future.
        Objects.requireNonNull(executor);

        Objects.requireNonNull(value, "Input value must not be null");

        CompletableFuture<Result> result = new CompletableFuture<>();

        // The future is returned before this task runs; it completes on a rejection, a caught
        // exception, or the sink callback.
        executor.execute(() -> {
            try {
                final ImmutableData data = helper.getConverter().apply(value);

                // A record with 1001 entries is rejected here, while one with exactly 1000 goes
                // on.
                if (data.getEntryCount() > 1000) {
                    result.completeExceptionally(new IllegalRecordRuntimeException("Record has " + data.getEntryCount()
                            + " fields with limit of " + 1000
                            + ". This large number of fields cannot be processes with Spark at extraction. "
                            + "Please re-model your data."));
                    // Completing the future does not stop the task, so this return keeps the
                    // rejected record away from the sink.
                    return;
                }

                final KeyValues entityKeyValues = helper.getEncoder().encodeEntityKeyValues(data);
                final Long timestamp = helper.getEncoder().encodeTimeKeyValues(data);

                // Null, zero and negative timestamps are all rejected, so only positive
                // epoch-based values reach the entity lookup.
                if (timestamp == null || timestamp <= 0) {
                    result.completeExceptionally(new IllegalRecordRuntimeException(
                            "Illegal record timestamp for entityKey=" + entityKeyValues + " system id="
                                    + helper.getSystemId() + " timestamp=" + timestamp));
                    return;
                }

                // May throw IllegalRecordRuntimeException when the record's id fields are
                // inconsistent; the catch below turns that into a failed future.
                final Entity entityData = findEntityData(data, entityKeyValues, timestamp);

                helper.getDataSink()
                        .send(new RecordData(entityData, data, timestamp),
                                (res, except) -> {
                                    if (except != null) {
                                        result.completeExceptionally(except);
                                    } else {
                                        result.complete(res);
                                    }
                                });
            } catch (Exception exception) {
                // Catches anything thrown synchronously by the converter, encoder, entity service
                // or send call.
                result.completeExceptionally(exception);
            }
        });

        return result;
    }

    /**
     * Chooses between looking the entity up by explicit ids carried in the record and looking it
     * up by entity and partition key values.
     */
    private Entity findEntityData(ImmutableData record, KeyValues entityKeyValues, Long timestamp) {
        Long entityId;
        Long partitionId = null;

        // The partition id is read only when an entity id exists, so a record carrying just a
        // partition id takes the key-value path.
        if ((entityId = getId(record, SystemFields.NXC_ENTITY_ID.getValue())) != null) {
            partitionId = getId(record, SystemFields.NXC_PARTITION_ID.getValue());
        }

        //If both ids are present then their values are used
        if (entityId != null && partitionId != null) {
            return helper.getEntityService()
                    .findOrCreateEntityFor(helper.getSystemId(),
                            entityId, partitionId, helper.getEncoder().encodeRecordFieldDefinitions(record),
                            timestamp);
        } else if (entityId == null) {
            //Otherwise we want to use partition key values if the entityId is not provided
            return helper.getEntityService()
                    .findOrCreateEntityFor(helper.getSystemId(),
                            entityKeyValues, helper.getEncoder().encodePartitionKeyValues(record),
                            helper.getEncoder().encodeRecordFieldDefinitions(record), timestamp);
        } else {
            // Reached only when the record has an entity id but no partition id.
            throw new IllegalRecordRuntimeException(
                    "Must have both entityId and partitionId set in a record for entityKey=" + entityKeyValues.getKeyValues()
                            + " system id="
                            + helper.getSystemId() + " timestamp=" + timestamp);
        }
    }

    private Long getId(ImmutableData record, String fieldName) {
        ImmutableEntry entry = record.getEntry(fieldName);
        // An absent field yields null; a present one is read as a 64-bit integer.
        return entry != null ? entry.getAs(EntryType.INT64) : null;
    }

    public PublisherImpl(@NonNull PublisherHelper<V> helper) {
        this.helper = helper;
    }
}
