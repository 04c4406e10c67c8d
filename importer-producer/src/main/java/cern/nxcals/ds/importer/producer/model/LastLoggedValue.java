package cern.nxcals.ds.importer.producer.model;

import lombok.Value;

/**
 * The latest value of a variable in a batch.
 */
@Value
public class LastLoggedValue {
    /**
     * Carries the variable id so values from several batches can be merged by it.
     */
    long variableId;
    VariableValue value;
}
