/*
 * Pairs each field written into stored records with its SystemFields name and an Avro type;
 * getSchema gives all five a plain non-null long.
 */
package cern.nxcals.common;

import org.apache.avro.Schema;

/**
 * The system fields written into every stored record, with their Avro types.
 */
public enum Schemas {
    SYSTEM_ID(SystemFields.NXC_SYSTEM_ID),
    ENTITY_ID(SystemFields.NXC_ENTITY_ID),
    PARTITION_ID(SystemFields.NXC_PARTITION_ID),
    SCHEMA_ID(SystemFields.NXC_SCHEMA_ID),
    TIMESTAMP(SystemFields.NXC_TIMESTAMP);

    private final String fieldName;

    Schemas(SystemFields field) {
        this.fieldName = field.getValue();
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Builds a new schema on each call; AvroRecords.schemaOf declares these fields first in every
     * record schema, in declaration order.
     */
    public Schema getSchema() {
        return Schema.create(Schema.Type.LONG);
    }
}
