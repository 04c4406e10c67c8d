/*
 * Carries a resolved entity, the record data and its timestamp to the data sink, and derives the
 * system, entity, partition and schema ids from that entity. Lombok generates the constructor,
 * with null checks on the entity and the data, plus equality and toString.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntitySchema;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Holds timestamp, schema data and values to be send to nxcals
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
class RecordData {
    @NonNull
    private final Entity entityData;

    @Getter
    @NonNull
    private final ImmutableData data;

    /**
     * Primitive, so it relies on the caller passing a non-null timestamp, which publishAsync has
     * already checked.
     */
    @Getter
    private final long timestamp;

    /**
     * Schema and partition both come from the entity's first history entry, so their values depend
     * on how that history is ordered.
     */
    EntitySchema getSchemaData() {
        return entityData.getFirstEntityHistory().getEntitySchema();
    }

    long getSystemId() {
        return entityData.getSystemSpec().getId();
    }
    
    long getEntityId() {
        return entityData.getId();
    }

    long getPartitionId() {
        return entityData.getFirstEntityHistory().getPartition().getId();
    }

    long getSchemaId() {
        return getSchemaData().getId();
    }

    Map<String, Object> getEntityKeyValues() {
        return entityData.getEntityKeyValues();
    }
}
