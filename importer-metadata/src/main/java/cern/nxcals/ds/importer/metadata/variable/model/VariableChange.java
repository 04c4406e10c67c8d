package cern.nxcals.ds.importer.metadata.variable.model;

import lombok.Builder;
import lombok.Data;

/**
 * A queued rename of a variable, with the unit and description it gets under its new name.
 */
@Data
@Builder
public class VariableChange {

    /**
     * Row key of the queued change. The rename itself uses only oldName and newName.
     */
    private long changeId;
    private String oldName;
    private String newName;
    private String unit;
    private String description;
}
