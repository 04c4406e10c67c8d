package cern.nxcals.ds.importer.producer.status;

import java.sql.Timestamp;

import lombok.Value;

/**
 * The new transfer stamps of a variable; the property names are the update's parameters.
 */
@Value
public class VariableAndStamp {
    long variableId;
    Timestamp lastLoggedStamp;
    /**
     * The last logged stamp rounded up to a whole minute.
     */
    Timestamp lastCheckedStamp;
}
