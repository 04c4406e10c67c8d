package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Data;

/**
 * The outcome of one {@link VariableChange}, written back to its row: the status is DONE, or ERROR
 * when an error message is set.
 */
@Data
@Builder
public class VariableUpdate {

    private VariableChange change;
    private Timestamp at;
    private String errorMsg;

    /**
     * Derived from errorMsg alone: null gives DONE and any other value gives ERROR, returned as
     * the enum name.
     */
    public String getStatus() {
        return (errorMsg == null ? VariableChangeStatus.DONE : VariableChangeStatus.ERROR).name();
    }
}
