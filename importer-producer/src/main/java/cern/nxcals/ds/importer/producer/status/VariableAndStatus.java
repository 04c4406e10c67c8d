package cern.nxcals.ds.importer.producer.status;

import lombok.Value;

/**
 * The new status of a variable; the property names are the update's parameters.
 */
@Value
public class VariableAndStatus {
    long variableId;
    /**
     * The status is held as the enum's name, for example REGISTERED_ENTITY.
     */
    String status;
}
