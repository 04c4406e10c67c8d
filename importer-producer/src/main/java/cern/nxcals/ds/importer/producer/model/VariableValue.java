package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.Value;

/**
 * One logged value of a variable.
 */
@Value
public class VariableValue {
    double value;
    /**
     * A variable's latest value is chosen by this stamp.
     */
    Instant stamp;
}
