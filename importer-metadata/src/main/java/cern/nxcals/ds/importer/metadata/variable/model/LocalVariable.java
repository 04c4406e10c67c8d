package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableStatus;

import lombok.Builder;
import lombok.Data;

/**
 * A variable row of the archive database; the status is set by the registration and written back
 * by id.
 */
@Data
@Builder
public class LocalVariable {

    /**
     * Row key for writing the status back. The name is what the variable and entity lookups use.
     */
    private long id;
    private String name;
    private String owner;
    private String unit;
    private String description;
    private String source;
    private VariableStatus status;
}
