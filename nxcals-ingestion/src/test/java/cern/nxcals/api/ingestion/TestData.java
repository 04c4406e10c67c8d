/*
 * Shared fixtures for ingestion tests. They provide a SystemSpec whose key definitions are Avro
 * record schemas written as JSON text, a builder for records that carry every key field, and
 * Mockito-mocked entities whose derived ids are predictable.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.SystemSpec;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * A system keyed by device and property, partitioned by class, timed by timestamp; its records and entities.
 */
final class TestData {
    /**
     * Entity keys are device and property (strings), the partition key is class, and the time key
     * is timestamp (long); record() fills exactly these field names.
     */
    static final SystemSpec SYSTEM = SystemSpec.builder().id(1).name("TEST")
            .entityKeyDefinitions(keys("entity", "{\"name\":\"device\",\"type\":\"string\"},"
                    + "{\"name\":\"property\",\"type\":\"string\"}"))
            .partitionKeyDefinitions(keys("partition", "{\"name\":\"class\",\"type\":\"string\"}"))
            .timeKeyDefinitions(keys("time", "{\"name\":\"timestamp\",\"type\":\"long\"}")).build();

    private TestData() {
    }

    static DataBuilder record(String device, Long timestamp) {
        DataBuilder builder = ImmutableData.builder().add("device", device).add("property", "Acquisition")
                .add("class", "BPM").add("value", 1.5);
        // A null timestamp omits the time key; record("D1", null) has only device, property, class
        // and value.
        return timestamp != null ? builder.add("timestamp", timestamp) : builder;
    }

    /**
     * An entity as the service gives it: schema id and partition id follow from the entity id.
     */
    static Entity entity(long id, String schemaJson) {
        Entity entity = mock(Entity.class);
        EntityHistory history = mock(EntityHistory.class);
        Partition partition = mock(Partition.class);
        when(entity.getId()).thenReturn(id);
        when(entity.getSystemSpec()).thenReturn(SYSTEM);
        when(entity.getFirstEntityHistory()).thenReturn(history);
        // For id 7 the schema id is 70 and the partition id is 107. Getters not stubbed here
        // return Mockito defaults.
        when(history.getEntitySchema()).thenReturn(EntitySchema.builder().id(id * 10).schemaJson(schemaJson).build());
        when(history.getPartition()).thenReturn(partition);
        when(partition.getId()).thenReturn(id + 100);
        return entity;
    }

    private static String keys(String name, String fields) {
        // keys("partition", "{\"name\":\"class\",\"type\":\"string\"}") gives a record schema
        // named partition with that one field. The fields text is inserted unchanged, so several
        // fields need commas between them, as SYSTEM's entity keys have.
        return "{\"type\":\"record\",\"name\":\"" + name + "\",\"fields\":[" + fields + "]}";
    }
}
