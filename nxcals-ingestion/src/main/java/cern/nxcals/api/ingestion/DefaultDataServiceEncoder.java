/*
 * Builds a system's key encoder once from its SystemSpec, then reads each record against it. The
 * constructor parses the entity, partition, time and record-version definitions and collects every
 * defined field into one ordered map. Entity and partition keys are read by walking the key
 * schema's fields: each record entry is converted by AvroRecords.valueOf and checked with
 * GenericData.validate. The schema text comes from AvroRecords.schemaOf, given the record and the
 * collected definitions.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.SystemSpec;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Encodes the records of one system by the Avro definitions of its SystemSpec: each key value is the
 * record's field of that name, which must fit its definition; the time key is the first field of
 * the time key definition, a long of nanoseconds.
 */
class DefaultDataServiceEncoder implements DataServiceEncoder<KeyValues, KeyValues, String, Long> {
    private final String systemName;
    private final Schema entityKeys;
    private final Schema partitionKeys;
    private final String timeField;
    /**
     * Maps each defined key field name to its Avro schema, in the order entity, partition, time,
     * record version; a repeated name keeps its first position but takes the later schema.
     */
    private final Map<String, Schema> definedFields = new LinkedHashMap<>();

    DefaultDataServiceEncoder(SystemSpec systemSpec) {
        systemName = systemSpec.getName();
        entityKeys = parse(systemSpec.getEntityKeyDefinitions());
        partitionKeys = parse(systemSpec.getPartitionKeyDefinitions());
        Schema timeKeys = parse(systemSpec.getTimeKeyDefinitions());
        // The system must define time keys with at least one field; only the first field is ever
        // read as the time.
        timeField = timeKeys.getFields().get(0).name();
        // Definitions that are absent (parse gives null) are skipped; in practice only the
        // record-version ones can be, since the others are already dereferenced above.
        Stream.of(entityKeys, partitionKeys, timeKeys, parse(systemSpec.getRecordVersionKeyDefinitions()))
                .filter(schema -> schema != null).flatMap(schema -> schema.getFields().stream())
                .forEach(field -> definedFields.put(field.name(), field.schema()));
    }

    @Override
    public KeyValues encodeEntityKeyValues(ImmutableData record) {
        return keyValuesOf(record, entityKeys, "entity");
    }

    @Override
    public KeyValues encodePartitionKeyValues(ImmutableData record) {
        return keyValuesOf(record, partitionKeys, "partition");
    }

    @Override
    public String encodeRecordFieldDefinitions(ImmutableData record) {
        return AvroRecords.schemaOf(record, definedFields).toString();
    }

    @Override
    public Long encodeTimeKeyValues(ImmutableData record) {
        ImmutableEntry entry = record.getEntry(timeField);
        // A missing time field gives null here, not an error; an entry of another type makes getAs
        // throw (the test expects IllegalArgumentException for a string).
        return entry != null ? entry.getAs(EntryType.INT64) : null;
    }

    private KeyValues keyValuesOf(ImmutableData record, Schema keys, String kind) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Schema.Field field : keys.getFields()) {
            ImmutableEntry entry = record.getEntry(field.name());
            // A missing field becomes null, so validate refuses it unless the key's schema accepts
            // null, such as a union with null.
            Object value = entry != null ? AvroRecords.valueOf(entry, field.schema()) : null;
            if (!GenericData.get().validate(field.schema(), value)) {
                // The message names the offending entry, or the missing field's name when there is
                // no entry.
                throw new IllegalRecordRuntimeException("Record " + (entry != null ? "field " + entry : "without field "
                        + field.name()) + " does not fit the " + kind + " key " + field + " of system " + systemName);
            }
            values.put(field.name(), value);
        }
        // Values follow the key definition's field order, not the record's entry order.
        return new KeyValues(values);
    }

    private static Schema parse(String definitions) {
        return definitions != null ? new Schema.Parser().parse(definitions) : null;
    }
}
