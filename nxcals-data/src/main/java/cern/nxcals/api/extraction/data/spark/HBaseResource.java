package cern.nxcals.api.extraction.data.spark;

import lombok.Value;

import org.apache.avro.Schema;

/**
 * One HBase table to read, with the Avro schema of its records.
 */
@Value
public class HBaseResource {
    String tableName;
    /**
     * Handed to the data source as JSON text.
     */
    Schema schema;
    String namespace;
}
